/*
 * Handler for a dispatcher state that only disables the Part3 content node.
 */
package com.welterel.areader.android

internal object ApolloContentPart3Hide : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        s.context.node.isEnabled = false
    }
}
