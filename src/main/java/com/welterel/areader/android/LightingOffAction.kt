/*
 * Hides the lighting control on the UI thread. GONE also frees its layout space.
 */
package com.welterel.areader.android

import android.view.View

internal class LightingOffAction(
    private val presenter: AR3DContentPresenter)
        : () -> Unit
{
    override fun invoke() {
        presenter.activity.runOnUiThread {
            presenter.activity.lightingControlView.visibility = View.GONE
        }
    }
}
