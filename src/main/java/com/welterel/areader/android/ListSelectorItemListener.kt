/*
 * Applies a pick from the selector dialog: it shows the chosen object's name on the selection
 * button, then passes the object's index to the selection handler.
 */
package com.welterel.areader.android

import android.content.DialogInterface

internal class ListSelectorItemListener(private val clickListener: ListSelectorClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        clickListener.selector.presenter.activity.contentSelectionButton.text = clickListener.selector.cgObjects[which].name.get(clickListener.selector.presenter.activity.preferredLanguages)
        clickListener.selector.selectCGObject(which)
    }
}
