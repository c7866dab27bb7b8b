/*
 * When the dialog button is clicked, this stores true under the given preference key. apply()
 * writes asynchronously, so the click doesn't wait on storage.
 */
package com.welterel.areader.android

import android.content.DialogInterface
import android.content.SharedPreferences

/**
 * Click listener used for the "don't show again" button
 */
internal class DontShowAgainListener(
    private val pref: SharedPreferences,
    private val dontShowKey: String)
        : DialogInterface.OnClickListener
{
    override fun onClick(di: DialogInterface, i: Int) {
        val edit = pref.edit()
        edit.putBoolean(dontShowKey, true)
        edit.apply()
    }
}
