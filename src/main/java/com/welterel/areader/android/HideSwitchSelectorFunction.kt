package com.welterel.areader.android

import android.view.View

internal class HideSwitchSelectorFunction(private val outer: AR3DContentPresenter) : () -> Unit {
    override fun invoke() {
        // View changes must run on the UI thread, so the teardown is posted there.
        outer.activity.runOnUiThread {
            outer.activity.contentSelector.visibility = View.GONE
            outer.activity.contentSelector.setOnCheckedChangeListener(null)
            outer.activity.contentSelector.removeAllViews()
        }
    }
}
