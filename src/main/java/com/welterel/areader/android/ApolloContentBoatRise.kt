/*
 * Shows the boat at the ship and raises it straight up by boatJumpHeight times rate, storing that
 * lift in moveTransform, which InStack reuses.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatRise : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        // 1st step,  位置を変えずに上に上がる
        s.context.moveTransform = makeTranslation(0.0, owner.boatJumpHeight * s.rate!!, 0.0)

        s.context.node.transformation = (s.context.owner.shipTr * s.context.transform) * s.context.moveTransform
    }
}
