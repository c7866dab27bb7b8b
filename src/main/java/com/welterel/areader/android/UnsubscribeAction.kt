package com.welterel.areader.android

import rx.Subscription

/**
 * For playerSubscription, a simple unsubscribe action.
 */
internal class UnsubscribeAction(private val playerSubscription: Subscription)
    : () -> Unit
{
    override fun invoke() {
        // Lets the player subscription be cancelled through a plain function call.
        playerSubscription.unsubscribe()
    }
}
