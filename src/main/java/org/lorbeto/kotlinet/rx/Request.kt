/*
 * Adapts Request's callbacks to RxJava: rx_response emits one ResponseResult or the error,
 * rx_progress streams Progress values until the response callback ends it, and the Single<Request>
 * extensions run these once the request itself is emitted.
 */
package org.lorbeto.kotlinet.rx

import org.lorbeto.kotlinet.Request
import rx.Observable
import rx.Single

val Request.rx_response: Single<ResponseResult>
    get() = Single.create<ResponseResult> { subscriber ->
        response { url, connection, bytes, error ->
            if (error != null) subscriber.onError(error)
            else subscriber.onSuccess(ResponseResult(url!!, connection!!, bytes!!))
        }
    }

// Emits progress updates and completes once the response has arrived.
val Request.rx_progress: Observable<Progress>
    get() = Observable.create<Progress> { subscriber ->
        progress { bytesRead, totalBytesRead, totalBytesExpectedToRead ->
            subscriber.onNext(Progress(bytesRead, totalBytesRead, totalBytesExpectedToRead))
        }
        // Ends the stream on the response callback, since progress callbacks alone never signal
        // completion.
        response { _, _, _, error ->
            if (error != null) subscriber.onError(error)
            else subscriber.onCompleted()
        }
    }

val Single<Request>.response: Single<ResponseResult>
    get() = this.flatMap { it.rx_response }

val Single<Request>.progress: Observable<Progress>
    get() = this.toObservable().flatMap { it.rx_progress }
