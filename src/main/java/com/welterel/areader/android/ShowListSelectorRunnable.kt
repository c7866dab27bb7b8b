/*
 * Sets up the list-style selector: it labels the button with the first object's name, wires up the
 * dialog, selects index 0, then shows the view.
 */
package com.welterel.areader.android

import android.view.View
import com.welterel.areader.CGObject

internal class ShowListSelectorRunnable(val presenter: AR3DContentPresenter, val cgObjects: List<CGObject>, val selectCGObject: SelectionHandler) : Runnable {
    override fun run() {
        // cgObjects must be non-empty.
        presenter.activity.contentSelectionButton.text = cgObjects[0].name.get(presenter.activity.preferredLanguages)
        presenter.activity.contentSelectionButton.setOnClickListener(ListSelectorClickListener(this))
        selectCGObject(0)
        presenter.activity.contentSelectionView.visibility = View.VISIBLE
    }
}
