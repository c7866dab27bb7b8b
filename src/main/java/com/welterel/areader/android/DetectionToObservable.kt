/*
 * For flatMap, maps null detections to an empty stream and drops them, while every other detection
 * becomes one item.
 */
package com.welterel.areader.android

import rx.Observable
import rx.functions.Func1

internal object DetectionToObservable: Func1<AR.Detection?, Observable<AR.Detection>>
{
    override fun call(detection: AR.Detection?): Observable<AR.Detection>
    {
        return detection?.let { Observable.just(it )} ?: Observable.empty<AR.Detection>()
    }
}
