/*
 * Detects a jump from the x component of acceleration samples and emits the jump action of the
 * current part. Samples build up to a 40-sample sliding window, and after each slide the window is
 * searched for local extremes. A high-low-high pattern clears the window, which emits an empty
 * list, and that empty list triggers the action. Because clearing empties the window, it must
 * refill before another jump can count.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.VRContent
import jp.torrerix.math.Vector3
import rx.Observable

internal class VRJumpDetector(part: Observable<VRContent.Part>,
                              acceleration: Observable<Vector3>) {
    private val dataPoolSize: Int = 40
    private val thresholdUp: Double = 12.0
    private val thresholdDown: Double = 5.0
    
    val action: Observable<Action>
    
    private fun isJump(data: MutableList<Double>): Boolean {
        val peaks = peaksValuesFrom(data)
        if (peaks.size == 3 && peaks.map{it.first}.matchJumpPattern()) {
            for (peak in peaks) {
                // Peaks must sit between index 10 and 35, so a pattern touching either end of the
                // window is rejected: peaks at 12, 20 and 28 pass, but a peak at 36 fails.
                if (peak.second !in 10..(dataPoolSize - 5)) return false
            }
            return true
        }
        return false
    }
    
    private fun peaksValuesFrom(list: MutableList<Double>): MutableList<Pair<Double, Int>> {
        val leftBuildUp = 2
        val rightBuildUp = 2
        val needSize = leftBuildUp + rightBuildUp + 1
        if (list.size < needSize) return mutableListOf()
        
        val peaks: MutableList<Pair<Double, Int>> = mutableListOf()
        val edges = leftBuildUp
        for (index in 0..(list.size - needSize)) {
            val data = list.subList(index, index + needSize)
            val d = data[edges]
            // A sample counts as a peak when it is the minimum or maximum of the five samples
            // centred on it and lies above 12 or below 5.
            if (d.isPeak(data) && (d > thresholdUp || d < thresholdDown)) {
                peaks.add(Pair(d, index + edges))
            }
        }
        
        return peaks
    }
    
    private fun List<Double>.matchJumpPattern(): Boolean {
        // For example, values 14, 2, 15 pass, while 14, 6, 15 fail because the middle value is
        // above 5.
        if (this[1] > this[0] || this[1] > this[2]) return false
        if (this[1] > thresholdDown) return false
        if (this[0] < thresholdUp || this[2] < thresholdUp) return false
        return true
    }
    
    private fun Double.isPeak(data: MutableList<Double>): Boolean {
        val min = data.reduce { acc, d -> if (acc < d) acc else d }
        val max = data.reduce { acc, d -> if (acc > d) acc else d }
        return this == min || this == max
    }
    
    init {
        // Each jump fires the action of the part shown at that moment; parts without a jump drop it.
        action = acceleration.map { listOf(it.x) }.scan { previous, current ->
                    if (previous.size < dataPoolSize) {
                        previous + current
                    } else {
                        val window = previous.toMutableList()
                        window.removeAt(0)
                        window.addAll(current)
                        if (isJump(window)) {
                            window.clear()
                        }
                        window
                    }
                }.filter { it.isEmpty() }
                .withLatestFrom(part.map { it.jump?.action }) { _, a -> a }.filter { it != null }.map { it!! }
                .share()
    }
}
