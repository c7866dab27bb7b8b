/*
 * Copies content 7's settings and media from the stubs into the resource cache, builds a QMV
 * player on the same movie as a reference, then opens CosmicActivity. Checks compare the shown
 * bitmap with the reference frame for a time. Pinches are fed as synthetic events straight into
 * onTouchEvent, and zoom calls and buttons are driven directly.
 */
package com.welterel.areader.android

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.io.File
import jp.torrerix.cg.QMV
import jp.torrerix.cg.QMVPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sample Cosmic content (id 7): a movie of 100 s in 5 frames, so frame n covers 20n..20n+20. */
@RunWith(RobolectricTestRunner::class)
class CosmicActivityTest {
    private lateinit var activity: CosmicActivity
    private lateinit var movie: QMVPlayer

    @Before
    fun open() {
        val app = RuntimeEnvironment.getApplication()
        val service = AReaderService(app)
        val manager = service.createResourceManager()
        // Files go where the activity reads them, so nothing is downloaded; true lets
        // copyRecursively overwrite.
        manager.contentFile(7).writeText(File("stubs/content/jsons/7.json").readText())
        File("stubs/content/media/cosmic/android").copyRecursively(manager.mediaDirectory(7), true)
        // Reference decoder: any time within one frame matches the same image, e.g. 15.0 hits
        // frame 0, 25.0 frame 1 and 99.5 frame 4.
        movie = QMV(manager.resourceFile(7, "cosmic.qmv")).createPlayer()
        val intent = Intent(app, CosmicActivity::class.java).putExtra(CosmicActivity.PARAM_CONTENT_ID, 7)
        service.putIntoIntent(intent)
        activity = Robolectric.buildActivity(CosmicActivity::class.java, intent).setup().get()
    }

    private fun shows(time: Double) = (activity.imageView.drawable as BitmapDrawable).bitmap.sameAs(movie.getFrameImage(time))

    private fun touch(action: Int, span: Float, pointers: Int) {
        val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Pointers sit at 160 ∓ span/2, e.g. span 200 gives 60 and 260; a single pointer with span
        // 0 lands on 160.
        val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 160f + (it - 0.5f) * span; y = 240f } }
        // All event times are zero, and the activity gets the event without view dispatch.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** Two fingers from [from] px apart to [to] px apart (closer zooms out, i.e. forward in time). */
    private fun pinch(from: Float, to: Float) {
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 0f, 1)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, from, 2)
        // Spans follow a geometric path, from·(to/from)^(i/20), so each of the 20 moves changes
        // the span by the same ratio: about 0.861 per step for 4000 to 200.
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, from * Math.pow(to / from.toDouble(), i / 20.0).toFloat(), 2)
        touch(MotionEvent.ACTION_POINTER_UP or second, to, 2)
        touch(MotionEvent.ACTION_UP, 0f, 1)
    }

    @Test
    fun opensOnTheStartFrameAndCloses() {
        // The start frame is frame 0; both zoom buttons begin hidden.
        assertTrue(shows(15.0))
        assertFalse(shows(25.0))
        assertEquals(View.INVISIBLE, activity.zoomInButton.visibility)
        assertEquals(View.INVISIBLE, activity.zoomOutButton.visibility)
        activity.closeButton.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPinchChangesTheTimeAndFrame() {
        pinch(4000f, 200f) // about 5.6 further: 20.6
        assertTrue(shows(25.0))
        assertFalse(shows(15.0))
        pinch(200f, 4000f)
        assertTrue(shows(15.0))
    }

    @Test
    fun aZoomTickAfterAPinchDoesNothing() {
        // A zoom started before the pinch; the later renderZoomAnimation call must not undo the
        // pinch's result.
        activity.zoom(99.0)
        pinch(4000f, 200f)
        activity.renderZoomAnimation() // as a tick posted before the pinch runs
        assertTrue(shows(25.0))
    }

    @Test
    fun pastTheEndZoomInBringsTheTimeBackToTheStart() {
        // Fifteen closing pinches push time onto the last frame, which reveals the zoom-in button.
        repeat(15) { pinch(4000f, 200f) }
        assertTrue(shows(99.5))
        assertEquals(View.VISIBLE, activity.zoomInButton.visibility)
        activity.zoomInButton.performClick()
        // The animation runs on a timer (about 15 s), showing each step on the UI thread.
        val end = System.currentTimeMillis() + 30_000
        // Polls real time for up to 30 s because the animation runs on a timer; idle runs the UI
        // posts it made.
        while (activity.zoomOutButton.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(View.VISIBLE, activity.zoomOutButton.visibility)
        assertEquals(View.INVISIBLE, activity.zoomInButton.visibility)
        assertTrue(shows(15.0))
    }
}
