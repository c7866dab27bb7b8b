/*
 * Runs each release operation in list order; an exception in one stops the remaining ones.
 */
package com.welterel.areader.android

import rx.functions.Action0

internal class ReleaseOperationsAction(
    private val releaseOperations: List<() -> Unit>
) : Action0 {
    override fun call() {
        for (operation in releaseOperations) {
            operation()
        }
    }
}
