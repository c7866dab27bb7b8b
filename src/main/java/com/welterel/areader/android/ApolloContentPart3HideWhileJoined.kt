package com.welterel.areader.android

internal object ApolloContentPart3HideWhileJoined : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        // Hidden here; ApolloContentPart3InStack re-enables it and sets its transformation.
        s.context.node.isEnabled = false
    }
}
