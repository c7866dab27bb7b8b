/*
 * Returns true only when enabled and the value equals 0.0; a null value gives false.
 */
package com.welterel.areader.android

import rx.functions.Func2

internal object ZeroPairPredicate : Func2<Boolean, Double?, Boolean> {
    override fun call(enabled: Boolean, value: Double?): Boolean {
        return enabled && value == 0.0
    }
}
