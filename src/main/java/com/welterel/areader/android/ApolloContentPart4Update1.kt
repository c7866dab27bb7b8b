package com.welterel.areader.android

internal object ApolloContentPart4Update1 : (TimePhaseDispatcher.State<ApolloContent.Part4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part4>) {
        // Hidden here; ApolloContentPart4Update2 enables it and moves it via fallInEarth.
        s.context.node.isEnabled = false
    }
}
