package com.welterel.areader.android

import android.view.View
import com.welterel.areader.CGObject

internal class ShowListSelectorRunnable(val outer: AR3DContentPresenter, val cgObjects: List<CGObject>, val selectCGObject: SelectionHandler) : Runnable {
    override fun run() {
        // Needs a non-empty cgObjects: object 0 is shown and selected before the view appears.
        outer.activity.contentSelectionButton.text = cgObjects[0].name.get(outer.activity.preferredLanguages)
        outer.activity.contentSelectionButton.setOnClickListener(ListSelectorClickListener(this))
        selectCGObject(0)
        outer.activity.contentSelectionView.visibility = View.VISIBLE
    }
}
