/*
 * Swings the capsule off the boat onto the path as the rate goes from 0 to 1. The lift height
 * blends from boatJumpHeight to the jointed arm's extended length. The turn grows from zero to pi
 * plus the trajectory's angle change between jump2StartTime and jump2EndTime. Both sit inside the
 * same jointed, ship-rotated, path-positioned chain as the lift.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleSwingOntoPath : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.grabNode.isEnabled = false
        s.context.fallNode.isEnabled = true
        val jumpHeight = content.boatJumpHeight
        // e24 is the matrix's y translation, as the path code adds t.y there; negated, it is the
        // height reached at rate 1.
        val extendedLen = -content.boatJointedTr.e24

        val boatJumpHeight = blend(jumpHeight, extendedLen, s.rate!!)

        val pos = makeTranslation(content.trajectory.computePos(s.time))
        val rot = content.trajectory.computeShipScaleRotation(s.time, content.trajectory.jump2StartTime)
        val radian = Math.PI + content.trajectory.computeRadian(content.trajectory.jump2EndTime) -
                content.trajectory.computeRadian(content.trajectory.jump2StartTime)
        val boatTr = makeRotation(blendRadian(0.0, radian, s.rate!!), 0.0, 0.0, 1.0)
            .let {
                it.times(content.boatToCoreMat)
            }.let {
                makeTranslation(0.0, boatJumpHeight, 0.0) * it
            }

        val jointedTr = content.boatJointedTr
        val lastMat = rot * (jointedTr * boatTr)

        s.context.node.transformation = pos * lastMat
    }
}
