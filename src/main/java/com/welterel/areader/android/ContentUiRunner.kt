/*
 * Runs a given operation on the UI thread. The context passed in must be an Activity, or the cast
 * throws.
 */
package com.welterel.areader.android

import android.app.Activity
import android.content.Context

internal class ContentUiRunner(
    private val context: Context)
        : (() -> Unit) -> Unit
{
    override fun invoke(operation: () -> Unit)
    {
        val act = context as Activity
        act.runOnUiThread(operation)
    }
}
