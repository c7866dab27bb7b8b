/*
 * Shows a zoomable sequence of movie frames, where a single time value on a range of 15 to 99
 * picks the frame and the scale. Pinch gestures change that time directly, and the two zoom
 * buttons start a timer-driven animation toward one end of the range. A timer thread posts each
 * animation tick to the UI thread, so pinches and ticks both change currentTime and animation on
 * that one thread. Each change goes through displayImage, which sets which buttons show and draws
 * the frame for the eased display time. A pinch cancels any running animation, and a button press
 * is ignored while one is running.
 */
package com.welterel.areader.android

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.welterel.areader.SpecialContent
import java.util.Timer
import jp.torrerix.cg.QMV
import jp.torrerix.cg.QMVPlayer
import kotlin.concurrent.timer
import kotlin.math.ln
import kotlin.math.pow

class CosmicActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key for the content id; when it is absent, onCreate reads -1.
         */
        val PARAM_CONTENT_ID = "contentId"
    }

    private var contentId = -1
    lateinit var service : AReaderService
    private var currentTime = COSMIC_VIEW_BEGINNING_TIME
    private lateinit var content : SpecialContent
    private lateinit var movie : QMV
    private lateinit var moviePlayer : QMVPlayer
    private lateinit var zoomDetector : ScaleGestureDetector
    /**
     * Set once the time passes the ending time and never cleared, so the zoom-out button stays
     * hidden until then.
     */
    private var hasReachedEnd = false
    private var animation : Animation? = null

    /**
     * Holds one zoom run from beginTime to endTime, with rate as its progress from 0 to 1.
     */
    class Animation(val timer: Timer, val beginTime : Double, val endTime : Double) {
        var rate = 0.0
        fun cancel() {
            timer.cancel()
        }
        val duration : Double
            get() {
                // Scales the run length by the distance covered: the full 15-to-99 span takes 14
                // seconds, and half of it takes 7.
                return Math.abs(endTime - beginTime) / (COSMIC_VIEW_ENDING_TIME - COSMIC_VIEW_BEGINNING_TIME) * COSMIC_VIEW_ZOOM_DURATION
            }
    }

    fun renderZoomAnimation() {
        // A tick posted before a pinch stopped the run finds no run and does nothing.
        val animation = animation ?: return
        // At 20 ticks a second a 7-second run takes 140 ticks; when the start equals the target
        // the duration is 0, the step is infinite and the clamp ends the run on its first tick.
        animation.rate += 1.0 / (animation.duration * COSMIC_VIEW_ZOOM_FRAMERATE)
        if (animation.rate > 1.0) {
            animation.rate = 1.0
        }
        // Quadratic ease-out: progress 0.5 moves the time three quarters of the way.
        val rate = 1.0 - (1.0 - animation.rate) * (1.0 - animation.rate)
        currentTime = animation.beginTime + (animation.endTime - animation.beginTime) * rate
        // Runs on the UI thread, where the timer posts each tick, so pinches see the same state.
        displayImage()
        if (animation.rate >= 1.0) {
            animation.cancel()
            this.animation = null
        }
    }

    private fun displayImage() {
        if (currentTime > COSMIC_VIEW_ENDING_TIME)
            hasReachedEnd = true
        // Shows the zoom-in button only within 0.5% of the span from the end, that is for times of
        // about 98.58 or more.
        zoomInButton.visibility = if ((COSMIC_VIEW_ENDING_TIME - currentTime) / (COSMIC_VIEW_ENDING_TIME - COSMIC_VIEW_BEGINNING_TIME) > 0.005) View.INVISIBLE else View.VISIBLE
        // Shows the zoom-out button only at times of about 15.42 or less, and only once the end
        // has been passed.
        zoomOutButton.visibility = if ((currentTime - COSMIC_VIEW_BEGINNING_TIME) / (COSMIC_VIEW_ENDING_TIME - COSMIC_VIEW_BEGINNING_TIME) > 0.005 || !hasReachedEnd) View.INVISIBLE else View.VISIBLE
        val displayTime = displayTime
        imageView.setImageBitmap(moviePlayer.getFrameImage(displayTime))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.areader_activity_cosmic)
        service = AReaderService.getFromIntent(this, intent)
        contentId = intent.getIntExtra(PARAM_CONTENT_ID, -1)
        val resourceManager = service.createResourceManager()
        content = resourceManager.content(contentId) as SpecialContent
        // Uses the first additional resource name to choose the movie file, then builds its player
        // before the first frame is drawn.
        val movieFile = resourceManager.resourceFile(contentId, content.additionalResourceNames[0][preferredLanguages])
        movie = QMV(movieFile)
        moviePlayer = movie.createPlayer()
        displayImage()
        closeButton.setOnClickListener { _ ->
            finish()
        }
        zoomInButton.setOnClickListener { _ ->
            zoom(COSMIC_VIEW_BEGINNING_TIME)
        }
        zoomOutButton.setOnClickListener { _ ->
            zoom(COSMIC_VIEW_ENDING_TIME)
        }
        zoomDetector = ScaleGestureDetector(this, onZoom)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Gives every touch to the pinch detector first, then keeps the default handling.
        zoomDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    fun zoom(time: Double) {
        if (animation != null)
            return
        // Ticks every 50 ms after a 100 ms delay on the timer's own thread, and each tick hops to
        // the UI thread.
        animation = Animation(timer(period = (1000 / COSMIC_VIEW_ZOOM_FRAMERATE).toLong(), initialDelay = 100L, action = {
            runOnUiThread { renderZoomAnimation() }
        }), currentTime, time)
    }

    /**
     * Used by pinches so the gesture takes over from a running zoom.
     */
    fun stopZoomAnimation() {
        animation?.cancel()
        animation = null
    }

    /**
     * Each of these getters looks the view up again on every access.
     */
    val imageView: ImageView get() {
        return findViewById(R.id.imageView)
    }
    val closeButton: ImageButton get() {
        return findViewById(R.id.closeButton)
    }
    val zoomInButton: ImageButton get() {
        return findViewById(R.id.zoomInButton)
    }
    val zoomOutButton: ImageButton get() {
        return findViewById(R.id.zoomOutButton)
    }
    // Times beyond either end are eased back so they never pass the end by more than the margin.
    private val displayTime: Double get() {
        var time = currentTime
        val margin = COSMIC_VIEW_MARGIN * 1.0
        if (time < COSMIC_VIEW_BEGINNING_TIME) {
            // Worked case: time 13 lies 2 below the start, e to the power -2 is about 0.135, and
            // the shown time becomes about 14.135.
            var factor = -(COSMIC_VIEW_BEGINNING_TIME - time)
            factor /= margin
            factor = Math.E.pow(factor)
            factor = 1.0 - factor
            time = COSMIC_VIEW_BEGINNING_TIME - margin * factor
        } else if (time > COSMIC_VIEW_ENDING_TIME) {
            var factor = -(time - COSMIC_VIEW_ENDING_TIME)
            factor /= margin
            factor = Math.E.pow(factor)
            factor = 1.0 - factor
            time = COSMIC_VIEW_ENDING_TIME + margin * factor
        }
        return time
    }

    val onZoom : ScaleGestureDetector.SimpleOnScaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return super.onScaleBegin(detector)
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            stopZoomAnimation()
            // ln(scaleStepPerTime) < 0, so spreading fingers lowers the time: factor 2 moves back about
            // 1.37.
            currentTime += ln(detector.scaleFactor.toDouble()) / ln(scaleStepPerTime)
            displayImage()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
        }
    }

}

private val COSMIC_VIEW_MAX_SCALE = 1.0e-22
private val COSMIC_VIEW_DURATION = 100.0
val COSMIC_VIEW_MARGIN = 1.0
/**
 * With a margin of 1, the usable range runs from 15 up to 99.
 */
val COSMIC_VIEW_BEGINNING_TIME = COSMIC_VIEW_MARGIN * 15.0
val COSMIC_VIEW_ENDING_TIME = COSMIC_VIEW_DURATION - COSMIC_VIEW_MARGIN
val COSMIC_VIEW_ZOOM_DURATION = 14.0
val COSMIC_VIEW_ZOOM_FRAMERATE = 20.0
/**
 * Scale step per time unit: 100 units multiply to 1e-22, so scaleStepPerTime ≈ 0.603.
 */
val scaleStepPerTime = COSMIC_VIEW_MAX_SCALE.pow(1.0 / COSMIC_VIEW_DURATION)
