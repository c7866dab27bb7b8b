/*
 * Handler for a dispatcher state that only disables the Part4 content node.
 */
package com.welterel.areader.android

internal object ApolloContentPart4Hide : (TimePhaseDispatcher.State<ApolloContent.Part4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part4>) {
        s.context.node.isEnabled = false
    }
}
