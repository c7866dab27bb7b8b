package com.welterel.areader.android

internal object ApolloContentPart4Update3 : (TimePhaseDispatcher.State<ApolloContent.Part4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part4>) {
        // Hidden after the fall; the transformation keeps its last value.
        s.context.node.isEnabled = false
    }
}
