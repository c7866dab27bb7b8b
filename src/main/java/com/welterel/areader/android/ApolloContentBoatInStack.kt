/*
 * Shows the boat at the ship and reuses the moveTransform last stored by Rise, TurnOver or Dock,
 * keeping that pose.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatInStack : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        s.context.node.transformation = (owner.shipTr * s.context.transform) * s.context.moveTransform
    }
}
