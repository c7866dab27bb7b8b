package com.welterel.areader.android

internal object ApolloContentPart3Update1 : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        // Hidden here; ApolloContentPart3Update2 re-enables it and sets its transformation.
        s.context.node.isEnabled = false
    }
}
