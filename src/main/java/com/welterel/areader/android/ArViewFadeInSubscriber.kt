package com.welterel.areader.android

import jp.torrerix.ar.ARView
import rx.Subscriber

/**
 * Fades in the view as soon as the subscription starts.
 */
internal class ArViewFadeInSubscriber(private val arView: ARView<*>) : Subscriber<AR.Detection>() {
    /**
     * onStart runs before any detection arrives, fading the view to full opacity over 500 ms.
     */
    override fun onStart() {
        val anim = arView.animate()
        anim.duration = 500
        anim.alpha(1.0f)
        anim.start()
    }

    override fun onNext(t: AR.Detection?) {
        // ignore
    }

    override fun onCompleted() {
    }

    override fun onError(e: Throwable?) {
    }
}
