/*
 * Emits the content part at the dialog's clicked index to the observer, so dialog items must
 * follow the order of content.parts.
 */
package com.welterel.areader.android

import android.content.DialogInterface
import com.welterel.areader.VRContent
import rx.Observer

internal class PartSelectListener(private val vrActivity: VRActivity, private val selectSubject: Observer<VRContent.Part>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val part = vrActivity.content.parts[which]
        selectSubject.onNext(part)
    }

}
