/*
 * Fetches a list of URL-to-file pairs and emits overall progress as a fraction from 0 to 1. A HEAD
 * request for each pair, run one at a time, gives each file's length and last-modified time. Only
 * after all of them answer are the files whose local copy matches both skipped. The rest are
 * downloaded in sequence with GET, and their bytes are summed into a share of the total.
 * Unsubscribing cancels the request in flight.
 */
package com.welterel.areader.android

import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import org.lorbeto.kotlinet.Method
import org.lorbeto.kotlinet.download
import org.lorbeto.kotlinet.request
import org.lorbeto.kotlinet.rx.progress
import org.lorbeto.kotlinet.rx.rx_response
import rx.Observable
import rx.Single

fun download(files: List<Pair<URL, File>>): Observable<Float> =
        if (files.count() == 0) {
            // Nothing to download: report full progress after a short delay
            Observable.create { subscriber ->
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        subscriber.onNext(1f)
                        subscriber.onCompleted()
                        // Stops the timer's thread once its single task has run.
                        timer.cancel()
                    }
                }, 1000)
            }
        } else {
            Observable.from(files).concatMap {
                val (url, file) = it
                val request = request(Method.HEAD, url.toExternalForm())
                request.rx_response
                        .doOnUnsubscribe { request.cancel() }
                        .map { it.connection }
                        .map { Item(url, file, it.contentLength, it.lastModified) }
                        .toObservable()
            }.toList().flatMap { items ->
                val toDownload = items.filter { !it.isCached }
                val totalBytes = toDownload.fold(0L) { sum, item -> sum + item.contentLength }
                Observable.from(toDownload).concatMap { item ->
                    val request = download(Method.GET, item.url.toExternalForm(), item.file)
                    Single.just(request).progress
                            .doOnCompleted {
                                // Copies the server time onto the file so that isCached matches it
                                // on a later run.
                                item.file.setLastModified(item.lastModified)
                            }
                            .doOnUnsubscribe { request.cancel() }
                }.map {
                    it.bytesRead
                }.scan(0L) { sum, bytesRead ->
                    sum + bytesRead
                }.map { progress ->
                    when (totalBytes) {
                        // When every file is cached the total is 0, so this reports 1 instead of
                        // dividing by zero; otherwise 100 of 400 bytes gives 0.25.
                        0L -> 1f
                        else -> (progress.toDouble() / totalBytes).toFloat()
                    }
                }
            }
        }

private data class Item(
        val url: URL,
        val file: File,
        val contentLength: Int,
        val lastModified: Long
) {
    val isCached: Boolean
        get() {
            val modified = file.lastModified()
            // A missing file has lastModified 0, so it never counts as cached.
            return modified > 0 && modified == lastModified && file.length() == contentLength.toLong()
        }
}
