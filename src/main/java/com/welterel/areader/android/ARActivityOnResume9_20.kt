package com.welterel.areader.android

internal class ARActivityOnResume9_20(private val outer: ARActivityOnResume9) : () -> Unit {
    override fun invoke() {
        with (outer.activity) {
            // View changes must run on the UI thread, so the teardown is posted there.
            runOnUiThread {
                buttonsView.removeAllViews()
            }
        }
    }
}
