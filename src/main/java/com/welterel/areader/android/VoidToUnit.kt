/*
 * Maps any Void value, null included, to Unit so Rx chains can use it.
 */
package com.welterel.areader.android

import rx.functions.Func1

internal object VoidToUnit
    : Func1<Void?, Unit>
{
    override fun call(v: Void?) : Unit = Unit
}
