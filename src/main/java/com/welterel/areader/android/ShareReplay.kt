/*
 * Shares one upstream subscription, replaying up to bufferSize latest items to late subscribers.
 */
package com.welterel.areader.android

import rx.Observable

fun <T> Observable<T>.shareReplay(bufferSize: Int): Observable<T> {
    return replay(bufferSize).refCount()
}
