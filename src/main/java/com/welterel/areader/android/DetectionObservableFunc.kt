/*
 * Turns a detection into a single Unit signal when its transformation for this content has a
 * matrix or a rotation; if both are null, the stream is empty.
 */
package com.welterel.areader.android

import rx.Observable
import rx.functions.Func1

internal class DetectionObservableFunc(
    private val content: AR.AR3DContent
) : Func1<AR.Detection, Observable<Unit>> {
    override fun call(detection: AR.Detection): Observable<Unit> {
        val (matrix, rotation) = detection.transformation(content.content)
        return if (matrix != null || rotation != null) {
            Observable.just(Unit)
        } else {
            Observable.empty()
        }
    }
}
