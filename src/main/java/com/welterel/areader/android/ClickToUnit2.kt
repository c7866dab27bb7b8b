package com.welterel.areader.android

import rx.functions.Func1

/**
 * Turns a click into Unit so that downstream code sees only the event.
 */
private object ClickToUnit2 : Func1<Void?, Unit> {

    override fun call(click: Void?) {
    }

}
