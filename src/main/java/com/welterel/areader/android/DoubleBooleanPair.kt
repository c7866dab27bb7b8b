/*
 * Zips a nullable Double and Boolean into a Pair, passing nulls through unchanged.
 */
package com.welterel.areader.android

import rx.functions.Func2

private object DoubleBooleanPair : Func2<Double?, Boolean?, Pair<Double?, Boolean?>> {

    override fun call(double: Double?, boolean: Boolean?): Pair<Double?, Boolean?> {
        return double to boolean
    }

}
