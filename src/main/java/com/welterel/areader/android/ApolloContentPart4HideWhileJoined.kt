package com.welterel.areader.android

internal object ApolloContentPart4HideWhileJoined : (TimePhaseDispatcher.State<ApolloContent.Part4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part4>) {
        // Hidden here; ApolloContentPart4FallInEarth enables it and moves it via fallInEarth.
        s.context.node.isEnabled = false
    }
}
