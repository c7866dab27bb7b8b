/*
 * Hides the list-style content selector by setting its view to GONE, posted through runOnUiThread
 * so it can be invoked from any thread.
 */
package com.welterel.areader.android

import android.view.View

internal class HideListSelectorFunction(private val presenter: AR3DContentPresenter) : () -> Unit {
    override fun invoke() {
        with (presenter.activity) {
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
