package com.welterel.areader.android

import android.content.DialogInterface

internal class ListSelectorItemListener(private val outer: ListSelectorClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the tapped row, and rows follow cgObjects order, so it indexes the list.
        outer.outer.outer.activity.contentSelectionButton.text = outer.outer.cgObjects[which].name.get(outer.outer.outer.activity.preferredLanguages)
        outer.outer.selectCGObject(which)
    }
}
