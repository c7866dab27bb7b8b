package com.welterel.areader.android

import android.view.View

internal class HideListSelectorFunction(private val outer: AR3DContentPresenter) : () -> Unit {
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
