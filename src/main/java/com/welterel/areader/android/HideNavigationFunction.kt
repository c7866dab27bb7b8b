package com.welterel.areader.android

import android.view.View

internal class HideNavigationFunction(
    private val outer: AR3DContentPresenter
) : () -> Unit {
    /**
     * Hides at once without fading, on the UI thread, and clears the image.
     */
    override fun invoke() {
        outer.activity.runOnUiThread {
            outer.activity.extraNavigationView.visibility = View.INVISIBLE
            outer.activity.extraNavigationImageView.setImageResource(0)
        }
    }
}
