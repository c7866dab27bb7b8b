/*
 * Pauses the activity's player and shows a cancellable dialog listing every part id of the loaded
 * content. Choosing an item goes to PartSelectListener along with the select subject. Cancelling
 * goes to ResumePlaybackListener along with the play state captured before the pause.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import com.welterel.areader.VRContent
import com.welterel.areader.android.R
import rx.subjects.PublishSubject

internal class ContentSelectAction(val activity: VRActivity, val selectSubject: PublishSubject<VRContent.Part>) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {
        // This is read before the pause below, because afterwards the player would always report
        // that it is not playing.
        val playing = activity.textureAnimator?.player?.isPlaying ?: false
        activity.textureAnimator?.player?.pause()
        val builder = AlertDialog.Builder(activity).setTitle(R.string.vr_content_select_initial_content_title)
        builder
                .setItems(activity.content.parts.map { it.id }.toTypedArray(), PartSelectListener(activity, selectSubject))
                .setCancelable(true)
                .setOnCancelListener(ResumePlaybackListener(activity, playing))
                .create().show()
    }
}
