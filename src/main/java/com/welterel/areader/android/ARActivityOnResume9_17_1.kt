package com.welterel.areader.android

import android.app.AlertDialog
import android.view.View

internal class ARActivityOnResume9_17_1(val outer: ARActivityOnResume9_17) : View.OnClickListener {
    override fun onClick(v: View) {
        AlertDialog.Builder(outer.outer.activity).apply {
            // Items keep cgObjects order so the click index maps back to the same object.
            setItems(outer.cgObjects.map { it.name.get(outer.outer.activity.preferredLanguages) }.toTypedArray(), ARActivityOnResume9_17_1_ApplyLambda1(this@ARActivityOnResume9_17_1))
        }.create().show()
    }
}
