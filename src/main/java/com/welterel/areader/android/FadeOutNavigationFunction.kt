/*
 * Posts the navigation fade-out to the UI thread, and the runnable reaches the presenter through
 * this object.
 */
package com.welterel.areader.android

internal class FadeOutNavigationFunction(
    val presenter: AR3DContentPresenter
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        presenter.activity.runOnUiThread(FadeOutNavigationRunnable(this))
    }
}
