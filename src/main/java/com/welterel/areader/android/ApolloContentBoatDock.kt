/*
 * Shows the boat at the ship and stores in moveTransform a y offset blended from boatJumpHeight to
 * boatCoreDist by rate, with a fixed half-turn about z.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatDock : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        s.context.node.isEnabled = true

        // 2nd step,  to move perigee
        s.context.moveTransform = makeTranslation(0.0,
            blend(s.context.owner.boatJumpHeight, s.context.owner.boatCoreDist, s.rate!!), 0.0) * makeRotation(Math.PI, 0.0,0.0, 1.0)

        // moveTransform is multiplied last, so its offset acts in the frame given by shipTr *
        // transform.
        s.context.node.transformation = (s.context.owner.shipTr * s.context.transform) * s.context.moveTransform
    }
}
