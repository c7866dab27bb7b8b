/*
 * Makes the control bar visible on every call. When the flag is true, it also sets the bar to half
 * opacity and fades it to 0 after controlBarAnimateDelay over controlBarAnimateDuration, and then
 * ControlBarHider hides it.
 */
package com.welterel.areader.android

import android.view.View

internal class ControlBarVisibility(val activity: VRActivity) : Function1<Boolean, Unit> {

    override fun invoke(visible: Boolean) {
        // A cancelled animation skips its end action, so cancelling here stops an earlier fade
        // from hiding the bar after this call.
        activity.controlBar.animate().cancel()
        activity.controlBar.visibility = View.VISIBLE
        if (visible) {
            // Fade out after a delay, then hide the bar
            activity.controlBar.alpha = 0.5f
            activity.controlBar.animate().alpha(0f).setStartDelay(controlBarAnimateDelay).setDuration(controlBarAnimateDuration).withEndAction(ControlBarHider(this)).start()
        }
    }
}
