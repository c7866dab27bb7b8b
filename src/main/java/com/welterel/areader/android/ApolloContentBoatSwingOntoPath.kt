/*
 * Shows the boat on the trajectory at s.time while moving its y offset from boatJumpHeight toward
 * the length held in boatJointedTr and turning it by rate toward the change in trajectory angle
 * between jump2StartTime and jump2EndTime.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatSwingOntoPath : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        // e24 is the y translation, as in ApolloContentBoatFollowPath. For example, e24 = -3 gives setExtend 3 at
        // rate 1.
        val extendedLen = -owner.boatJointedTr.e24
        val setExtend = blend(owner.boatJumpHeight, extendedLen, s.rate!!)

        // 2nd step,  to move perigee
        val pos = makeTranslation(owner.trajectory.computePos(s.time))

        val scaleRot = owner.trajectory.computeShipScaleRotation(s.time, owner.trajectory.jump2StartTime)
        // The angle gained from jump2StartTime to jump2EndTime plus a half-turn; blendRadian takes
        // it from 0 by rate.
        val radian = owner.trajectory.computeRadian(owner.trajectory.jump2EndTime) + Math.PI - owner.trajectory.computeRadian(owner.trajectory.jump2StartTime)
        val boatRot = makeRotation(blendRadian(0.0, radian, s.rate!!), 0.0, 0.0, 1.0)

        val ship = scaleRot * (owner.boatJointedTr * (makeTranslation(0.0, setExtend, 0.0) * (boatRot * makeRotation(Math.PI, 0.0,0.0, 1.0))))

        s.context.node.transformation = pos * ship
    }
}
