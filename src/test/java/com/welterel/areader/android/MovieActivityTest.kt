/*
 * Writes content 2's settings and movie into the resource cache, opens MovieActivity on them and
 * runs the main looper until the screen finishes or starts another activity. One test checks that
 * pausing holds the position and that the end action opens the web page no earlier than the
 * remaining time allows; the other strips the action from the settings so completion just goes
 * back.
 */
package com.welterel.areader.android

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** The sample movie (content 2), whose action opens a web page. */
@RunWith(RobolectricTestRunner::class)
class MovieActivityTest {
    private val movieJson = File("stubs/content/jsons/2.json").readText()

    /** Opens the movie with [json] as its downloaded content; it plays on the clock. */
    private fun open(json: String): ActivityController<MovieActivity> {
        val app = RuntimeEnvironment.getApplication()
        val service = AReaderService(app)
        val resourceManager = service.createResourceManager()
        resourceManager.contentFile(2).writeText(json)
        File("stubs/content/media/movie/android/movie.mp4").copyTo(resourceManager.resourceFile(2, "movie.mp4"), true)
        val intent = Intent(app, MovieActivity::class.java).putExtra(MovieActivity.PARAM_CONTENT_ID, 2)
        service.putIntoIntent(intent)
        return Robolectric.buildActivity(MovieActivity::class.java, intent).setup()
    }

    /** Runs the clock until the movie screen goes back or opens another. */
    private fun playToTheEnd(activity: MovieActivity): MovieActivity {
        // Runs with no frame to feed, so only the looper clock drives playback.
        runLooperUntil { activity.isFinishing || shadowOf(activity).peekNextStartedActivity() != null }
        return activity
    }

    @Test
    fun moviePausesWithTheScreenAndAtItsEndRunsTheWebPageAction() {
        val controller = open(movieJson)
        val activity = controller.get()
        runLooperUntil { activity.videoView.currentPosition >= 2000 }
        controller.pause()
        val position = activity.videoView.currentPosition
        // Ten seconds of looper time pass while paused; the position must not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(position, activity.videoView.currentPosition)
        // Earliest end, taking the movie as 5000 ms: e.g. paused at 2100 ms, the end is due 2900
        // ms after resume.
        val ends = SystemClock.uptimeMillis() + 5000 - position
        controller.resume()
        val started = shadowOf(playToTheEnd(activity)).nextStartedActivity
        assertTrue(SystemClock.uptimeMillis() >= ends)
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.com/movie", started.getStringExtra(WebActivity.PARAM_URL))
    }

    @Test
    fun completionWithoutActionGoesBack() {
        // Cuts the settings before the action member and closes the object, which relies on the
        // stub's exact layout.
        val activity = playToTheEnd(open(movieJson.substringBefore(",\n \"action\"") + "}").get())
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
