package com.welterel.areader.android

import jp.torrerix.math.Matrix2x2
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import kotlin.math.PI

internal object ApolloContentTrajectoryPosLiftOff : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        val relPos = s.rate!!
        val r = s.context.trajEarthRadius / 2.0

        // 中心を -PI/4 方向にずらした半円
        val p1 = Matrix2x2.getRotation(-PI / 4.0).multiply(Vector2(r, 0.0))
        // At rate 0, p2 cancels p1, giving (earthX, 0). At rate 1, the point is trajEarthRadius
        // out along -π/4, where ApolloContentTrajectoryPosEarthOrbit starts.
        val p2 = Matrix2x2.getRotation(3.0 / 4.0 * PI - relPos * PI).multiply(Vector2(r, 0.0))
        return Vector2(s.context.earthX, 0.0).add(p1).add(p2).to3(0.0)
    }
}
