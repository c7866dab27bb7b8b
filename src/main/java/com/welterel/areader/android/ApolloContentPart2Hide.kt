/*
 * Handler for a dispatcher state that only disables the Part2 content node.
 */
package com.welterel.areader.android

internal object ApolloContentPart2Hide : (TimePhaseDispatcher.State<ApolloContent.Part2>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part2>) {
        s.context.node.isEnabled = false
    }
}
