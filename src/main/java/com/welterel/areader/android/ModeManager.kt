/*
 * Holds the current ContentLoader.Mode under this object's lock and reports each change to the
 * observer. A FinishedLoading mode is set and then immediately replaced by Waiting, so the
 * observer sees both. When the result is a Failure, both steps wait until the Single from
 * confirmError emits.
 */
package com.welterel.areader.android

import rx.Observer
import rx.Single

class ModeManager(initialMode: ContentLoader.Mode, observer: Observer<ContentLoader.Mode>, confirmError: (Exception) -> Single<Unit>) {

    private var mode = initialMode

    private val observer: Observer<ContentLoader.Mode>

    private val confirmError: (Exception) -> Single<Unit>

    init {
        this.observer = observer
        this.confirmError = confirmError
    }

    /**
     * The operation runs while holding the lock, so the mode cannot change during it.
     */
    fun useMode(operation: (ContentLoader.Mode) -> Unit) {
        synchronized(this) {
            operation(mode)
        }
    }

    fun changeMode(newMode: ContentLoader.Mode) {
        fun modifyMode() {
            // In a local function, this is the ModeManager, so the same lock as useMode is taken
            // and the observer is called while holding it.
            synchronized(this) {
                this.mode = newMode
                observer.onNext(this.mode)
            }
        }

        when (newMode) {
            is ContentLoader.Mode.FinishedLoading -> {
                when (newMode.result) {
                    is ContentLoader.Result.Failure -> {
                        // The mode only advances once the error has been confirmed
                        confirmError(newMode.result.exception).subscribe {
                            modifyMode()
                            // Waiting goes through the else branch, so the recursion ends after
                            // one step.
                            changeMode(ContentLoader.Mode.Waiting)
                        }
                    }

                    else -> {
                        modifyMode()
                        changeMode(ContentLoader.Mode.Waiting)
                    }
                }
            }
            else -> {
                modifyMode()
            }
        }
    }
}
