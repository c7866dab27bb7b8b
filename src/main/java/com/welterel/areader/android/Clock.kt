/*
 * Adds up the seconds between update calls and runs a callback when that total passes a given
 * time.
 */
package com.welterel.areader.android

import java.util.Date

internal class Clock {
    var prevTime: Double? = null
    var time = 0.0
    var prev: Date? = null
    var now: Date? = null

    fun update() {
        prev = now
        now = Date()
        prevTime = time
        prev?.let { time += (now!!.time - it.time) / 1000.0 }
    }

    fun run(time: Double, f: () -> Unit) {
        // The callback fires only when prevTime < time ≤ this.time, that is, on the update step
        // that crossed it.
        val prevTimeBeforeTime = prevTime?.let{ it < time } ?: true
        val timeReached = time <= this.time
        if (prevTimeBeforeTime && timeReached) {
            f()
        }
    }
}
