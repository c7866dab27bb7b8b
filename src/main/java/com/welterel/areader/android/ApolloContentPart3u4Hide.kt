/*
 * Handler for a dispatcher state that only disables the Part3u4 content node.
 */
package com.welterel.areader.android

internal object ApolloContentPart3u4Hide : (TimePhaseDispatcher.State<ApolloContent.Part3u4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3u4>) {
        s.context.node.isEnabled = false
    }
}
