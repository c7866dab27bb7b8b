package com.welterel.areader.android

import android.app.AlertDialog
import android.view.View

internal class ListSelectorClickListener(val outer: ShowListSelectorRunnable) : View.OnClickListener {
    override fun onClick(v: View) {
        AlertDialog.Builder(outer.outer.activity).apply {
            // Items keep cgObjects order so the click index maps back to the same object.
            setItems(outer.cgObjects.map { it.name.get(outer.outer.activity.preferredLanguages) }.toTypedArray(), ListSelectorItemListener(this@ListSelectorClickListener))
        }.create().show()
    }
}
