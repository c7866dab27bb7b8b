/*
 * Seeds the service cache with a settings file and a media folder, opens SettingsActivity and
 * clicks list rows: row 1 clears the cache after a confirming dialog and row 0 opens help. Each
 * click and dialog answer runs the main looper so its effects are done before the asserts.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = AReaderService(app)
    /**
     * Lies beside the media folder and must survive cache deletion.
     */
    private val json = File(service.cacheDir, "Resources/1.json")
    private val media = File(service.cacheDir, "Resources/ar3d")

    private fun open(): SettingsActivity {
        media.mkdirs()
        File(media, "movie.webm").writeText("webm")
        json.writeText("{}")
        val intent = Intent(app, SettingsActivity::class.java)
        service.putIntoIntent(intent)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun click(activity: SettingsActivity, row: Int) {
        val listView = activity.listView
        // performItemClick gets a view made by the adapter for that row.
        listView.performItemClick(listView.adapter.getView(row, null, listView), row, row.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().let { it as AlertDialog }.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deleteCacheAsksThenRemovesMediaFoldersOnly() {
        val activity = open()
        click(activity, 1)
        // Negative keeps everything; positive then removes the media folder but leaves the
        // settings JSON.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(media.isDirectory)
        click(activity, 1)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(media.exists())
        assertTrue(json.isFile)
    }

    @Test
    fun aboutOpensHelpWithTheVersion() {
        val activity = open()
        click(activity, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, started.component!!.className)
        val help = Robolectric.buildActivity(HelpActivity::class.java, started).setup().get()
        // Help shows the version formatted into its string and closes on back.
        assertEquals(app.getString(R.string.areader_help_version, "2.2.0"), help.findViewById<TextView>(R.id.versionLabel).text.toString())
        help.onBackPressed()
        assertTrue(help.isFinishing)
    }
}
