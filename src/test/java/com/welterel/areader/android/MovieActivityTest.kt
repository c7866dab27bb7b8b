package com.welterel.areader.android

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The sample movie (content 2), whose action opens a web page. */
@RunWith(RobolectricTestRunner::class)
class MovieActivityTest {
    private val movieJson = File("stubs/content/jsons/2.json").readText()

    /** Opens the movie with [json] as its downloaded content and plays it to the end. */
    private fun playToTheEnd(json: String): MovieActivity {
        val app = RuntimeEnvironment.getApplication()
        val service = AReaderService(app)
        service.createResourceManager().contentFile(2).writeText(json)
        val intent = Intent(app, MovieActivity::class.java).putExtra(MovieActivity.PARAM_CONTENT_ID, 2)
        service.putIntoIntent(intent)
        val activity = Robolectric.buildActivity(MovieActivity::class.java, intent).setup().get()
        shadowOf(activity.videoView).onCompletionListener.onCompletion(null)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun completionRunsTheWebPageAction() {
        val started = shadowOf(playToTheEnd(movieJson)).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.com/movie", started.getStringExtra(WebActivity.PARAM_URL))
    }

    @Test
    fun completionWithoutActionGoesBack() {
        val activity = playToTheEnd(movieJson.substringBefore(",\n \"action\"") + "}")
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
