/*
 * Shows the Part1Top node with its own transform carried through shipTr, so the stacked top
 * follows the ship whenever this runs.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart1TopInStack : (TimePhaseDispatcher.State<ApolloContent.Part1Top>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part1Top>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.node.transformation = content.shipTr * s.context.transform
    }
}
