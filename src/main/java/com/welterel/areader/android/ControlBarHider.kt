/*
 * Runnable that hides the activity's control bar (GONE); it runs as the end action of the bar's
 * fade-out.
 */
package com.welterel.areader.android

import android.view.View

internal class ControlBarHider(private val owner: ControlBarVisibility) : Runnable {

    override fun run() {
        owner.activity.controlBar.visibility = View.GONE
    }
}
