package com.welterel.areader.android

import android.view.View
import com.welterel.areader.CGObject

internal class ARActivityOnResume9_17(val outer: ARActivityOnResume9, val cgObjects: List<CGObject>, val selectCGObject14: SelectionHandler) : Runnable {
    override fun run() {
        // Needs a non-empty cgObjects: object 0 is shown and selected before the view appears.
        outer.activity.contentSelectionButton.text = cgObjects[0].name.get(outer.activity.preferredLanguages)
        outer.activity.contentSelectionButton.setOnClickListener(ARActivityOnResume9_17_1(this))
        selectCGObject14(0)
        outer.activity.contentSelectionView.visibility = View.VISIBLE
    }
}
