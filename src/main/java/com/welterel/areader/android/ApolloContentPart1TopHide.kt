/*
 * Hides the Part1Top node by disabling it, leaving its last transformation in place.
 */
package com.welterel.areader.android

internal object ApolloContentPart1TopHide : (TimePhaseDispatcher.State<ApolloContent.Part1Top>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part1Top>) {
        s.context.node.isEnabled = false
    }
}
