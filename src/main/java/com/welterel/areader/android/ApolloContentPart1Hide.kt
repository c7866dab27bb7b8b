/*
 * Hides the Part1 node by disabling it, leaving its transformation untouched.
 */
package com.welterel.areader.android

internal object ApolloContentPart1Hide : (TimePhaseDispatcher.State<ApolloContent.Part1>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part1>) {
        s.context.node.isEnabled = false
    }
}
