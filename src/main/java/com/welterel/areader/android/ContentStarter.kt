/*
 * Turns a stream of detected content ids into a confirmed id once five consecutive detections of
 * it fall within 333 ms of the newest, and drops repeats of that id until the reset-derived value
 * changes.
 */
package com.welterel.areader.android

import rx.Observable
import rx.schedulers.Timestamped

internal class ContentStarter(contentId: Observable<Int>, reset: Observable<Unit>) {
    val contentId = contentId
            .timestamp()
            // Keep only recent (within 333 ms) detections of the same id as the new one
            .scan(emptyList<Timestamped<Int>>()) { result: List<Timestamped<Int>>,
                                                   element: Timestamped<Int> ->
                result.filter { item ->
                    val diff = element.timestampMillis - item.timestampMillis
                    diff <= 333 && element.value == item.value
                } + element
            }
            .flatMap { events ->
                when {
                    // Example: reads of id 7 at 0, 80, 160, 240 and 320 ms all survive the filter
                    // at 320 ms, so 7 is emitted; a sixth at 400 ms drops only the 0 ms read.
                    events.count() < 5 -> Observable.empty()
                    events.all { events.first().value == it.value } -> Observable.just(events.first().value)
                    else -> Observable.empty()
                }
            }
            .withLatestFrom(reset.startWith(Unit).number) { id, number -> Pair(number, id) }
            .distinctUntilChanged()
            .map { it.second }
}
