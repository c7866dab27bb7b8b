/*
 * Adds RxJava operators that pass items only while another stream is live, subscribe with just a
 * next handler that prints and rethrows errors, and emit a running item count.
 */
package com.welterel.areader.android

import rx.Observable
import rx.Subscriber
import rx.Subscription

/**
 * [span]が完了するまでの間だけ要素を流す。
 */
fun <T, U> Observable<T>.clip(span: Observable<U>): Observable<T> {
    // Span items become false and completion appends true; source items arriving before span's
    // first value are dropped by withLatestFrom.
    val completed = span.map { false }.concatWith(Observable.just(true))
    return withLatestFrom(completed) { t, c -> t to c }
        .takeWhile { (t, c) -> c == false }
        .map { (t, c) -> t }
}

fun <T> Observable<T>.subscribeNext(onNext: (T) -> Unit): Subscription = subscribe(object : Subscriber<T>() {
    override fun onCompleted() {}
    override fun onError(e: Throwable) {
        e.printStackTrace()
        throw e
    }
    override fun onNext(t: T) = onNext.invoke(t)
})

val <T> Observable<T>.number: Observable<Int>
    get() = scan(0) { count: Int, item: T -> count + 1 }
