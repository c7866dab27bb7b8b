/*
 * Opens a dialog that lists the selector's objects by their names in the preferred language, so
 * the user can pick one.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.view.View

internal class ListSelectorClickListener(val selector: ShowListSelectorRunnable) : View.OnClickListener {
    override fun onClick(v: View) {
        AlertDialog.Builder(selector.presenter.activity).apply {
            // The names keep the order of cgObjects, so the dialog's item index equals the
            // object's index.
            setItems(selector.cgObjects.map { it.name.get(selector.presenter.activity.preferredLanguages) }.toTypedArray(), ListSelectorItemListener(this@ListSelectorClickListener))
        }.create().show()
    }
}
