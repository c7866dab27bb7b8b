package com.welterel.areader.android

internal object ApolloContentPart3Update4 : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        // Hidden once shrinking ends; the transformation is left at its last value.
        s.context.node.isEnabled = false
    }
}
