/*
 * Lifts the capsule with the boat, showing the grab node instead of the fall node. The
 * boat-to-core matrix is raised by a rate-scaled jump height. It is then placed by boatJointedTr
 * and rotated by the ship scale-rotation for jump2StartTime. Finally it is moved to the trajectory
 * position.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleLiftWithBoat : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.grabNode.isEnabled = true
        s.context.fallNode.isEnabled = false
        val rate = s.rate!!
        // At rate 0.5 the capsule is halfway up boatJumpHeight.
        val boatJumpHeight = content.boatJumpHeight * rate

        val pos = makeTranslation(content.trajectory.computePos(s.time))
        val rot = content.trajectory.computeShipScaleRotation(s.time, content.trajectory.jump2StartTime)

        val boatTr = content.boatToCoreMat.let {
            makeTranslation(0.0, boatJumpHeight, 0.0) * it
        }
        val jointedTr = content.boatJointedTr
        val lastMat = rot * (jointedTr * boatTr)

        s.context.node.transformation = pos * lastMat
    }
}
