package com.welterel.areader.android

import rx.functions.Func1

/**
 * Discards the Void click value and emits Unit to signal a click.
 */
private object ClickToUnit4 : Func1<Void?, Unit> {

    override fun call(click: Void?) {
    }

}
