package com.welterel.areader.android

import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import kotlin.math.sqrt

// 直線
internal object ApolloContentTrajectoryPosToMoon : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        val relPos = s.rate!!
        val sz = s.context.trajEarthRadius / sqrt(2.0)
        val ex = s.context.earthX + sz
        val mx = s.context.moonX - sz
        val mu = 1 - relPos
        // Linear blend: rate 0 gives (ex, sz) and rate 1 gives (mx, -sz). These meet ApolloContentTrajectoryPosEarthOrbit's
        // end and ApolloContentTrajectoryPosMoonSpiral's start.
        return (Vector2(mx * relPos + ex * mu, -sz * relPos + sz * mu)).to3(0.0)
    }
}
