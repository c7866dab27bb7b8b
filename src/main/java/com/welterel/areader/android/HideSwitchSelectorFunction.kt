/*
 * Tears down the radio-button content selector on the UI thread: it hides the selector, detaches
 * its change listener, then removes all its buttons.
 */
package com.welterel.areader.android

import android.view.View

internal class HideSwitchSelectorFunction(private val presenter: AR3DContentPresenter) : () -> Unit {
    override fun invoke() {
        presenter.activity.runOnUiThread {
            presenter.activity.contentSelector.visibility = View.GONE
            presenter.activity.contentSelector.setOnCheckedChangeListener(null)
            presenter.activity.contentSelector.removeAllViews()
        }
    }
}
