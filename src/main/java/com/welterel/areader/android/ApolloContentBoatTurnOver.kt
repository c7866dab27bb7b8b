/*
 * Shows the boat at the ship held at boatJumpHeight and turns it about z by an angle blended from
 * 0 to π by rate, storing this as moveTransform for InStack to reuse.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatTurnOver : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        val rad = blend(0.0, Math.PI, s.rate!!)

        // 2nd step,
        s.context.moveTransform = makeTranslation(0.0, owner.boatJumpHeight, 0.0) * makeRotation(rad, 0.0, 0.0, 1.0)

        s.context.node.transformation = (s.context.owner.shipTr * s.context.transform) * s.context.moveTransform
    }
}
