package com.welterel.areader.android

import rx.functions.Func1

/**
 * Maps the click to Unit, ignoring the payload, for event-only subscribers.
 */
private object ClickToUnit3 : Func1<Void?, Unit> {

    override fun call(click: Void?) {
    }

}
