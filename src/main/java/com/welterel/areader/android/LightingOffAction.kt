package com.welterel.areader.android

import android.view.View

internal class LightingOffAction(
    private val handler: AR3DContentPresenter)
        : () -> Unit
{
    override fun invoke() {
        // Posts to the UI thread, so callers may invoke this from any thread.
        handler.activity.runOnUiThread {
            handler.activity.lightingControlView.visibility = View.GONE
        }
    }
}
