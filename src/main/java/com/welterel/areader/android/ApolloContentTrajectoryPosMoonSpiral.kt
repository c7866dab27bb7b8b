package com.welterel.areader.android

import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object ApolloContentTrajectoryPosMoonSpiral : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        val relPos = s.rate!!
        // 半径を変えながら月の周りを回る螺旋
        val r = relPos * (s.context.trajMoonMinRadius - s.context.trajEarthRadius) + s.context.trajEarthRadius
        // Sweeps 9π/2 (2¼ turns), from -3π/4 to -π/4. The radius shrinks linearly to
        // trajMoonMinRadius, ending where ApolloContentTrajectoryPosMoonDescent starts.
        val theta = -3.0 / 4.0 * PI + 9.0 / 2.0 * PI * relPos
        val x = cos(theta) * r + s.context.moonX
        val y = sin(theta) * r
        return Vector2(x, y).to3(0.0)
    }
}
