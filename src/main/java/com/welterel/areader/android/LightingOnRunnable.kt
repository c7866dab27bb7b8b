package com.welterel.areader.android

import android.view.View

internal class LightingOnRunnable(
    private val handler: AR3DContentPresenter)
        : Runnable
{
    // Touches views directly, so it must run on the UI thread.
    override fun run() {
        handler.activity.lightingControlView.visibility = View.VISIBLE
        handler.activity.lightingSwitch.isChecked = true
    }
}
