package com.welterel.areader.android

import android.view.View

internal class ARActivityOnResume9_18(private val outer: ARActivityOnResume9) : () -> Unit {
    override fun invoke() {
        with (outer.activity) {
            // Visibility must change on the UI thread, so the hide is posted there.
            runOnUiThread {
                with (contentSelectionView) {
                    visibility = View.GONE
                }
                with (contentSelectionButton) {
                }
            }
        }
    }
}
