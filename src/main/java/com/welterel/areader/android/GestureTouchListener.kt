/*
 * Feeds each touch to the scale detector first. Only when no pinch is in progress does it pass the
 * touch to the plain gesture detector, whose result becomes the handled flag.
 */
package com.welterel.areader.android

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * On touch handler to detect pinching gestures.
 */
internal class GestureTouchListener(
    private val scaleGestureDetector: ScaleGestureDetector,
    private val gestureDetector: GestureDetector
    ) : View.OnTouchListener
{
    override fun onTouch(v: View, event: MotionEvent): Boolean = run{
        scaleGestureDetector.onTouchEvent(event)
        // During a pinch the event is consumed, so taps or scrolls aren't also detected.
        if (scaleGestureDetector.isInProgress) {
            true
        }
        else {
            gestureDetector.onTouchEvent(event)
        }
    }
}
