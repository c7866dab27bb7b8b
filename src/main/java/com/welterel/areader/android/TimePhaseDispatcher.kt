/*
 * Runs the callback whose time phase contains a given time, passing it a State with the context,
 * the time and that phase's bounds. Entries must be added in order: an optional init entry with no
 * start first, then timed entries by non-decreasing start.
 */
package com.welterel.areader.android

internal class TimePhaseDispatcher<C : Any, T : Any>() {

    var entries = mutableListOf<Pair<Double?, (State<C>) -> T>>()

    /**
     * This only succeeds on an empty list, so the init entry can only ever sit at index 0.
     */
    fun addInitEntry(proc: (State<C>) -> T) {
        if (entries.isNotEmpty()) {
            throw Error("already set init entry")
        }
        entries.add(Pair(null, proc))
    }

    fun addEntry(start: Double, proc: (State<C>) -> T) {
        entries.lastOrNull()?.first?.let {
            if (it > start) {
                throw Error("time must ordered")
            }
        }
        entries.add(Pair(start, proc))
    }

    fun run(context: C, time: Double): T {
        if (entries.isEmpty()) {
            throw Error("no entry")
        }
        // Runs the entry right before the first one that starts after `time`
        for (i in 0 until entries.size) {
            // The init entry has no start and is skipped. For example, with entries init, 1.0 and
            // 3.0 at time 2.0, the loop stops at 3.0 and runs the 1.0 entry with begin 1.0 and end
            // 3.0.
            if (entries[i].first?.let {time < it } ?: continue) {
                if (i == 0) {
                    throw Error("no entry")
                }
                return entries[i - 1].first?.let {
                    entries[i - 1].second(State(context, time, it, entries[i].first))
                } ?: entries[i - 1].second(State(context, time, null, entries[i].first))
            }
        }
        // No start is later than time, so the last entry runs open-ended with end null.
        return entries[entries.size - 1].second(State(context, time, entries[entries.size - 1].first, null))
    }

    data class State<C>(var context: C, var time: Double, var begin: Double?, var end: Double?) {

        val relativeTime: Double?
            get() {
                return begin?.let {
                    time - it
                }
            }

        val rate: Double?
            get() {
                val begin = this.begin
                val end = this.end
                return if (begin != null && end != null) {
                    getRate(time, begin, end)
                }
                else {
                    null
                }
            }
    }
}
