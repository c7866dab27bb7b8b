/*
 * Moves each play-state change onto the UI thread so the button icon can be updated there.
 */
package com.welterel.areader.android

internal class PlayStateHandler(val activity: VRActivity) : Function1<Boolean, Unit> {

    override fun invoke(play: Boolean) {
        activity.runOnUiThread(PlayButtonImageUpdater(this, play))
    }
}
