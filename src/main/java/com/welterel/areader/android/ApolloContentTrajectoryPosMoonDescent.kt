package com.welterel.areader.android

import jp.torrerix.math.Matrix2x2
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import kotlin.math.PI

internal object ApolloContentTrajectoryPosMoonDescent : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        val relPos = s.rate!!
        val r = s.context.trajMoonMinRadius / 2.0

        // 中心を -PI/4 方向にずらした半円
        val p1 = Matrix2x2.getRotation(-PI / 4.0).multiply(Vector2(r, 0.0))
        // At rate 0, the point is trajMoonMinRadius along -π/4, matching ApolloContentTrajectoryPosMoonSpiral's end. At
        // rate 1, the angle 3π/4 cancels p1, giving (moonX, 0).
        val p2 = Matrix2x2.getRotation(PI * relPos + -PI / 4.0).multiply(Vector2(r, 0.0))
        return Vector2(s.context.moonX, 0.0).add(p1).add(p2).to3(0.0)
    }
}
