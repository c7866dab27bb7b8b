/*
 * Turns a content-loading exception into a Single that shows an error dialog on the UI thread and
 * succeeds when the dialog's one button is pressed.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import rx.Single

internal class ContentErrorHandler(
    private val activity: ARActivity)
    : (Exception) -> Single<Unit> {

    override fun invoke(e: Exception) = Single.create<Unit> {
        subscriber -> activity.runOnUiThread {
            val d = AlertDialog.Builder(activity)
            d.setTitle(activity.getString(R.string.areader_error))
            d.setMessage(activity.getString(R.string.areader_content_unavailable))
            d.setNeutralButton(activity.getString(R.string.areader_close),
                    { di, i -> subscriber.onSuccess(Unit) })
            // Back presses and outside taps can't dismiss the dialog, so the Single can't be left
            // without a result.
            d.setCancelable(false)
            d.create().show()
        }
    }

}
