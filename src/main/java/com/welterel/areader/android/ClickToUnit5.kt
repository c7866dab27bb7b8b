package com.welterel.areader.android

import rx.functions.Func1

/**
 * Converts each click into Unit and keeps no data from it.
 */
private object ClickToUnit5 : Func1<Void?, Unit> {

    override fun call(click: Void?) {
    }

}
