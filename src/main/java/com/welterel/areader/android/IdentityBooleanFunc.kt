/*
 * Returns its Boolean argument unchanged, null included, as an Rx function.
 */
package com.welterel.areader.android

import rx.functions.Func1

internal object IdentityBooleanFunc : Func1<Boolean?, Boolean?> {
    override fun call(it: Boolean?): Boolean? {
        return it
    }
}
