/*
 * Shows the boat and places it on the trajectory at s.time, building rotation and scale from the
 * trajectory's angle and scale at that time.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatFollowPath : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        val scale = owner.trajectory.computeScale(s.time)
        val radian = owner.trajectory.computeRadian(s.time)
        val corePos = owner.trajectory.computePos(s.time)

        // Subtracting π/2 means a radian of π/2 gives no rotation.
        val matrix = makeRotation(radian - Math.PI / 2.0, 0.0, 0.0, 1.0) *
                (makeScaling(scale, scale, 1.0) * Matrix4x4.getIdentity())
        // The position goes straight into the translation entries, so rotation and scale do not
        // change it.
        matrix.e14 += corePos.x
        matrix.e24 += corePos.y

        s.context.node.transformation =  matrix
    }
}
