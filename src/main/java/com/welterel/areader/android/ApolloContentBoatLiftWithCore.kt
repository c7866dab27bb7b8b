/*
 * Shows the boat at the trajectory position for s.time, lifted along y by boatJumpHeight times
 * rate, with a half-turn, inside boatJointedTr and the ship's scale-rotation.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatLiftWithCore : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        s.context.node.isEnabled = true

        // 2nd step,  to move perigee
        val pos = makeTranslation(s.context.owner.trajectory.computePos(s.time))

        val scaleRot = s.context.owner.trajectory.computeShipScaleRotation(s.time, s.context.owner.trajectory.jump2StartTime)

        // At rate 0.5 the lift is half of boatJumpHeight, and rate must be non-null or !! throws.
        val mat = makeTranslation(0.0, s.context.owner.boatJumpHeight * s.rate!!, 0.0) * makeRotation(Math.PI, 0.0,0.0, 1.0)

        val ship = scaleRot * (s.context.owner.boatJointedTr * mat)

        s.context.node.transformation = pos * ship
    }
}
