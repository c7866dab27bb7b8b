package com.welterel.areader.android

internal class ARActivityOnResume9_20(private val outer: ARActivityOnResume9) : () -> Unit {
    override fun invoke() {
        with (outer.activity) {
            // Unlike the other teardowns this is not posted to the UI thread, so call it there.
            buttonsView.removeAllViews()
        }
    }
}
