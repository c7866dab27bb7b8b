/*
 * Shows the Part1 node with shipTr applied after its own transform, so it follows the ship
 * whenever this handler runs.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart1InStack : (TimePhaseDispatcher.State<ApolloContent.Part1>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part1>) {
        s.context.node.isEnabled = true
        s.context.node.transformation = s.context.owner.shipTr * s.context.transform
    }
}
