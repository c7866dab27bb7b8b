/*
 * When the dialog is cancelled, resumes the current video if it was playing before; a missing
 * animator or player is skipped.
 */
package com.welterel.areader.android

import android.content.DialogInterface

internal class ResumePlaybackListener(private val vrActivity: VRActivity, private val wasPlaying: Boolean) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        if (wasPlaying) {
            vrActivity.textureAnimator?.let { animator -> animator.player?.let { player -> player.play() } }
        }
    }

}
