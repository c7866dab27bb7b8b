/*
 * Gates leaving the splash: a minimum version read on a background thread is checked against the
 * app version, then zipped with the animation and permission results into a transition to the AR
 * screen.
 */
package com.welterel.areader.android

import kotlin.concurrent.thread
import rx.Observable
import rx.Single

class Splash(version: Version, animator: Single<Unit>, requestPermissions: Single<Boolean>, embedding: Boolean, getMinVersion: Single<Version?> = createMinVersionSingle()) {
    val versionAvailable: Observable<Boolean>
    val transition: Observable<Transition>

    init {
        // Passes if embedding, if the minimum couldn't be read (null), or if the version is at
        // least that minimum.
        versionAvailable = getMinVersion
            .map { embedding || it == null || version >= it }
            .toObservable()
            .shareReplay(1)

        val ready = Observable.zip(animator.toObservable(), requestPermissions.toObservable(), {_, x -> x})

        // Emits only when both are true; a false value is filtered out, so no transition follows.
        transition = Observable.zip(versionAvailable, ready, {x, y -> x && y})
            .filter{it}
            .map{Transition.AR() as Transition}
            .shareReplay(1)
    }
}

private fun createMinVersionSingle(): Single<Version?> {
    return Single.create { emitter ->
        thread {
            val version = try {
                val bytes = ResourceManager.versionUrl.readBytes()
                Version.parse(String(bytes).trim())
            } catch(e: Exception) {
                null
            }
            emitter.onSuccess(version)
        }
    }
}
