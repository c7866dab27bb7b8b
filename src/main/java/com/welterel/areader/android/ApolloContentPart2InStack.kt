/*
 * Shows the Part2 node with shipTr applied after its own transform, keeping it in the ship's
 * stacked frame.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart2InStack : (TimePhaseDispatcher.State<ApolloContent.Part2>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part2>) {
        s.context.node.isEnabled = true
        s.context.node.transformation = s.context.owner.shipTr * s.context.transform
    }
}
