/*
 * Shows the lighting control and checks its switch. It touches views directly, so it must run on
 * the UI thread.
 */
package com.welterel.areader.android

import android.view.View

internal class LightingOnRunnable(
    private val presenter: AR3DContentPresenter)
        : Runnable
{
    override fun run() {
        presenter.activity.lightingControlView.visibility = View.VISIBLE
        presenter.activity.lightingSwitch.isChecked = true
    }
}
