package com.welterel.areader.android

import java.io.File
import java.net.URL
import rx.Subscriber
import rx.Subscription
import rx.subjects.PublishSubject

class Downloader(files: List<Pair<URL, File>>) {

    class CancelException : Exception()

    private val _progress: PublishSubject<Float> = PublishSubject.create()
    val progress = _progress.shareReplay(1)

    private val _completed: PublishSubject<Result> = PublishSubject.create()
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
