/*
 * Rx filter predicate that lets a touch event through only when its action is ACTION_UP.
 */
package com.welterel.areader.android

import android.view.MotionEvent
import rx.functions.Func1

internal object ActionUpFilter : Func1<MotionEvent, Boolean> {

    override fun call(motionEvent: MotionEvent): Boolean = motionEvent.action == MotionEvent.ACTION_UP
}
