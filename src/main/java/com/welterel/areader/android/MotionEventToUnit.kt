/*
 * Rx mapping that turns every touch event, null included, into Unit and drops its data.
 */
package com.welterel.areader.android

import android.view.MotionEvent
import rx.functions.Func1

internal object MotionEventToUnit : Func1<MotionEvent, Unit> {

    override fun call(motionEvent: MotionEvent?) {
        // empty
    }
}
