/*
 * Fades the extra navigation view to transparent over 500 ms. When the fade ends, alpha is reset
 * to 1 while the view is hidden and its image is cleared, so the view is fully opaque again with
 * no stale picture the next time it is shown.
 */
package com.welterel.areader.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class FadeOutNavigationRunnable(
    private val function: FadeOutNavigationFunction
) : Runnable {
    override fun run() {
        val animator = function.presenter.activity.extraNavigationView.animate()
        animator.duration = 500
        animator.alpha(0f)
        animator.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                function.presenter.activity.extraNavigationView.alpha = 1f
                function.presenter.activity.extraNavigationView.visibility = View.INVISIBLE
                function.presenter.activity.extraNavigationImageView.setImageResource(0)
            }
        })
        animator.start()
    }
}
