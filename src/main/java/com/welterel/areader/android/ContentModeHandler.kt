/*
 * Drives the loading overlay from the content loader's mode. A settings download drops the old
 * content, locks orientation and fades the overlay in. A resource download binds its progress to
 * the bar. Finishing clears loadingState, unlocks orientation, and fades the overlay out, hiding
 * it at the end. The view's animator is shared, so the listener set last decides whether a fade
 * ends by hiding the view. Waiting changes nothing.
 */
package com.welterel.areader.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.pm.ActivityInfo
import android.view.View

internal class ContentModeHandler(
    private val activity: ARActivity)
        : (ContentLoader.Mode) -> Unit
{
    override fun invoke(mode: ContentLoader.Mode) {
        when (mode) {
            is ContentLoader.Mode.Waiting -> {
                // Do nothing
            }
            is ContentLoader.Mode.DownloadingSettings -> {
                // Start the loading process
                activity.contentState?.subscription?.unsubscribe()
                // Unsubscribing and then nulling contentState means the previous content's state
                // doesn't outlive the start of a new load.
                activity.contentState = null
                // Orientation stays locked until FinishedLoading resets it to UNSPECIFIED.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

                activity.runOnUiThread {
                    // Initialize loading view
                    activity.loadingLabel.text = activity.getString(R.string.areader_content_downloading)
                    activity.loadingBarView.setProgress(0)
                    // Resetting alpha to 0 before making the view VISIBLE lets the 250 ms fade run
                    // from fully transparent, even if a previous fade-out left it part way.
                    activity.loadingView.alpha = 0.0f
                    activity.loadingView.visibility = View.VISIBLE

                    val loadingAnim = activity.loadingView.animate()
                    loadingAnim.duration = 250
                    // The animator keeps its listener between animations, so this replaces the
                    // FinishedLoading listener that would hide the view when the fade ends (or is
                    // cancelled by the fade-in below).
                    loadingAnim.setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(p0: Animator) {
                        }

                        override fun onAnimationEnd(p0: Animator) {
                        }

                        override fun onAnimationCancel(p0: Animator) {
                        }

                        override fun onAnimationStart(p0: Animator) {
                        }
                    })
                    loadingAnim.alpha(1.0f)
                    loadingAnim.start()
                }
            }
            is ContentLoader.Mode.DownloadingResources -> {
                // Only the progress subscription is stored. Each value is moved to the UI thread
                // before it touches the bar.
                activity.loadingState = ARActivity.LoadingState(
                    subscription = mode.downloader.progress.subscribeNext { progress ->
                        activity.runOnUiThread {
                            // Progress is scaled by the bar's max. With max 100, a value of 0.42
                            // gives 42, and toInt truncates any fraction.
                            activity.loadingBarView.progress = (activity.loadingBarView.max * progress).toInt()
                        }
                    }
                )
            }
            is ContentLoader.Mode.FinishedLoading -> {
                activity.loadingState = null
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                activity.runOnUiThread {
                    val loadingAnim = activity.loadingView.animate()
                    loadingAnim.duration = 250
                    // There is no start() call here, because a ViewPropertyAnimator starts its
                    // pending animation by itself on the next frame.
                    loadingAnim.alpha(0.0f)
                    loadingAnim.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            // INVISIBLE keeps the overlay's layout space, and DownloadingSettings
                            // sets it back to VISIBLE for the next load.
                            activity.loadingView.visibility = View.INVISIBLE
                        }
                    })
                }
            }
        }
    }
}
