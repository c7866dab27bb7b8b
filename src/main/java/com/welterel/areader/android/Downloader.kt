package com.welterel.areader.android

import java.io.File
import java.net.URL
import rx.Subscriber
import rx.Subscription
import rx.subjects.ReplaySubject

class Downloader(files: List<Pair<URL, File>>) {

    class CancelException : Exception()

    // Replays its last value, so a subscriber that comes after the download ended still gets it.
    private val _progress: ReplaySubject<Float> = ReplaySubject.createWithSize(1)
    val progress = _progress.shareReplay(1)

    // Replays its result, so a download that ends before anyone subscribes still reports it.
    private val _completed: ReplaySubject<Result> = ReplaySubject.createWithSize(1)
    val completed = _completed.shareReplay(1)

    val subscription: Subscription = download(files).subscribe(object : Subscriber<Float>() {
        override fun onNext(value: Float) = _progress.onNext(value)
        override fun onCompleted() {
            _progress.onCompleted()
            _completed.onNext(Result(null))
            _completed.onCompleted()
        }
        override fun onError(e: Throwable) {
            if (e is Exception) {
                _progress.onCompleted()
                _completed.onNext(Result(e))
                _completed.onCompleted()
            } else {
                throw Error(e)
            }
        }
    })

    fun cancel() {
        subscription.unsubscribe()
        _progress.onCompleted()
        _completed.onNext(Result(CancelException()))
        _completed.onCompleted()
    }

    data class Result(val exception: Exception?)
}
