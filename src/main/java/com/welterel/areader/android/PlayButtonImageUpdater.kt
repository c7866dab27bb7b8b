/*
 * Sets the activity's play/pause button to the pause icon when playing and to the play icon
 * otherwise; PlayStateHandler posts it to the UI thread.
 */
package com.welterel.areader.android

internal class PlayButtonImageUpdater(private val owner: PlayStateHandler, private val play: Boolean) : Runnable {

    override fun run() {
        val imageButton = owner.activity.playOrPauseButton
        if (play) {
            imageButton.setImageResource(R.drawable.vr_btn_pause)
        } else {
            imageButton.setImageResource(R.drawable.vr_btn_play)
        }
    }
}
