package com.welterel.areader.android

import jp.torrerix.math.Matrix2x2
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import kotlin.math.PI

internal object ApolloContentTrajectoryPosEarthOrbit : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        val relPos = s.rate!!
        // Sweeps 3π/2 clockwise, from -π/4 to π/4. At rate 1 this gives (earthX + R/√2, R/√2),
        // ApolloContentTrajectoryPosToMoon's start.
        val rel = Matrix2x2.getRotation(-PI / 4.0 - 3.0 / 2.0 * PI * relPos)
        val trajPos = rel.multiply(Vector2(s.context.trajEarthRadius, 0.0))
        return Vector2(s.context.earthX, 0.0).add(trajPos).to3(0.0)
    }
}
