/*
 * Turns each click emission, whose Void payload is ignored, into Unit.
 */
package com.welterel.areader.android

import rx.functions.Func1

private object ClickToUnit : Func1<Void?, Unit> {

    override fun call(click: Void?) {
    }

}
