/*
 * Hides the extra navigation view at once on the UI thread and clears its image, with no fade
 * animation.
 */
package com.welterel.areader.android

import android.view.View

internal class HideNavigationFunction(
    private val presenter: AR3DContentPresenter
) : () -> Unit {
    override fun invoke() {
        presenter.activity.runOnUiThread {
            presenter.activity.extraNavigationView.visibility = View.INVISIBLE
            presenter.activity.extraNavigationImageView.setImageResource(0)
        }
    }
}
