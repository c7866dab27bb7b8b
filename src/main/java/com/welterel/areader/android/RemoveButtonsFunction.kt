/*
 * Clears every generated button from the buttons view, running on the UI thread.
 */
package com.welterel.areader.android

internal class RemoveButtonsFunction(private val presenter: AR3DContentPresenter) : () -> Unit {
    override fun invoke() {
        with (presenter.activity) {
            runOnUiThread {
                buttonsView.removeAllViews()
            }
        }
    }
}
