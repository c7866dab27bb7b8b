package com.welterel.areader.android

internal class RemoveButtonsFunction(private val outer: AR3DContentPresenter) : () -> Unit {
    override fun invoke() {
        with (outer.activity) {
            // View changes must run on the UI thread, so the teardown is posted there.
            runOnUiThread {
                buttonsView.removeAllViews()
            }
        }
    }
}
