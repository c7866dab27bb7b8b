/*
 * Opens ARActivity through ARScreen with the service packed into its intent and checks what each
 * sample content does when its marker is shown: which activity starts and with which extras, the
 * confirmation dialogs, load failures, cancels and the safety notice. runLooperUntil is the shared
 * polling loop: each pass feeds a frame, sleeps briefly and advances the main looper, so
 * background threads and posted work both progress. ARScreen clears the shared server's request
 * log first, so each test counts only the requests it caused.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import com.welterel.areader.host.ContentServer
import com.welterel.areader.host.Markers
import jp.torrerix.ar.ShadowRearCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Runs the main looper and waits (feeding [frame] to the camera) until [done], or fails. */
internal fun runLooperUntil(frame: ByteArray? = null, seconds: Int = 20, done: () -> Boolean) {
    // The deadline is wall-clock time, not looper time: seconds=20 allows about 20 s of real time.
    // done is checked before each pass, so a condition already true returns without feeding a
    // frame.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        frame?.let { ShadowRearCamera.feed(it) }
        // The sleep gives background threads real time; idleFor then advances the main looper's
        // clock by 50 ms and runs the tasks due meanwhile.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** The AR screen on the camera stand-in, loading from the content-server stand-in (ids: stubs/content). */
internal class ARScreen(safetyNoticeDone: Boolean = true) {
    /**
     * One server instance serves every test; clearing requests makes counts such as the HEAD
     * requests below reflect only this screen.
     */
    val server = ContentServer.shared.apply { requests.clear() }
    private val app = RuntimeEnvironment.getApplication()
    val controller: ActivityController<ARActivity>
    val activity: ARActivity get() = controller.get()

    init {
        // Written before the activity is built, so setup already sees whether the safety notice
        // was accepted; commit writes synchronously.
        app.getSharedPreferences("AReader", 0).edit().putBoolean("family-policy-alert-dont-show", safetyNoticeDone).commit()
        val intent = Intent(app, ARActivity::class.java)
        // The service goes into the intent the activity starts with.
        AReaderService(app).putIntoIntent(intent)
        // setup runs create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(ARActivity::class.java, intent).setup()
    }

    fun until(frame: ByteArray? = null, seconds: Int = 20, done: () -> Boolean) = runLooperUntil(frame, seconds, done)

    /**
     * The latest dialog created, which may already be dismissed; null if none yet.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    /** Presses a dialog button (its click is dispatched through the main looper). */
    fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // idle runs the queued click handling so its effects are done when press returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Shows the marker of [id] until a dialog other than [last] appears. */
    fun dialogFor(id: Int, last: AlertDialog? = dialog()): AlertDialog {
        // last defaults to the dialog current at the call, so only a newer, showing dialog ends
        // the wait; tests pass an older dialog explicitly to wait for its replacement.
        until(Markers.frame(id)) { dialog().let { it != null && it !== last && it.isShowing } }
        return dialog()!!
    }

    /** Shows the marker of [id] until the screen starts another activity. */
    fun startedBy(id: Int): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so one start is never returned
        // twice.
        until(Markers.frame(id)) { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Counts only INVISIBLE as hidden; GONE would not match.
     */
    fun loadingHidden() = activity.loadingView.visibility == View.INVISIBLE

    fun close() {
        // Ends the lifecycle in its normal order: pause, stop, destroy.
        controller.pause().stop().destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class ARActivityTest {
    private lateinit var screen: ARScreen

    /**
     * Stores the screen so tearDown can close it; every test calls open once.
     */
    private fun open(safetyNoticeDone: Boolean = true) = ARScreen(safetyNoticeDone).also { screen = it }

    @After
    fun tearDown() {
        screen.close()
    }

    /**
     * Opens a screen, shows marker id until an activity starts and checks its class, returning the
     * intent for checks on its extras.
     */
    private fun assertStarts(id: Int, activity: Class<*>): Intent =
        open().startedBy(id).also { assertEquals(activity.name, it.component!!.className) }

    @Test
    fun movieOpensMovieScreen() {
        assertEquals(2, assertStarts(2, MovieActivity::class.java).getIntExtra("contentId", -1))
        // The movie's media was requested from the server, and afterwards the loading view is
        // hidden.
        assertTrue(screen.server.requests.contains("GET /media/movie/android/movie.mp4"))
        screen.until { screen.loadingHidden() }
    }

    @Test
    fun vrOpensVRScreenAtFirstPart() {
        assertEquals("image", assertStarts(3, VRActivity::class.java).getStringExtra("partId"))
    }

    @Test
    fun cosmicOpensCosmicScreen() {
        assertEquals(7, assertStarts(7, CosmicActivity::class.java).getIntExtra("contentId", -1))
    }

    @Test
    fun webPageActionOpensWebScreen() {
        assertEquals("https://example.com/", assertStarts(4, WebActivity::class.java).getStringExtra("URL"))
    }

    @Test
    fun appActionAsksThenOpensAppLink() {
        // Registers an app that resolves the store link, so the package manager finds a handler
        // for the view intent.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.example.app")), info)
        val dialog = open().dialogFor(5)
        assertEquals("Open the store?", shadowOf(dialog).message)
        screen.press(dialog, AlertDialog.BUTTON_POSITIVE)
        // After OK the view intent is started with the link as its data.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.example.app", intent.dataString)
    }

    @Test
    fun alertActionRunsItsNestedActionOnOk() {
        val dialog = open().dialogFor(6)
        assertEquals("Open the web page?", shadowOf(dialog).message)
        screen.press(dialog, AlertDialog.BUTTON_POSITIVE)
        // startedBy returns at once if the start is already queued, otherwise it keeps showing
        // marker 6.
        val intent = screen.startedBy(6)
        assertEquals("https://example.com/alert", intent.getStringExtra("URL"))
        assertTrue(intent.getBooleanExtra("externalBrowserForbidden", false))
    }

    @Test
    fun failedLoadShowsErrorAndMarkerCanBeReadAgain() {
        // Id 99 fails to load, so the dialog shown is the unavailable error.
        val error = open().dialogFor(99)
        assertEquals(activityString(R.string.areader_content_unavailable), shadowOf(error).message)
        screen.press(error, AlertDialog.BUTTON_NEUTRAL)
        // After the error is dismissed the marker must raise a new error dialog, which means a
        // second HEAD request for its settings.
        screen.dialogFor(99, error)
        assertEquals(2, screen.server.requests.count { it == "HEAD /jsons/99.json" })
    }

    @Test
    fun contentAlertCancelDeniesAndDownloadsNothing() {
        val alert = open().dialogFor(8)
        // Content 8 asks through an alert while the loading view is already visible.
        assertEquals(View.VISIBLE, screen.activity.loadingView.visibility)
        screen.press(alert, AlertDialog.BUTTON_NEGATIVE)
        assertNotNull(screen.dialogFor(8, alert))
        // Cancel denies the content: the marker raises the alert again and no request under
        // /media/ was made.
        assertFalse(screen.server.requests.any { it.contains("/media/") })
    }

    @Test
    fun loadingCancelButtonCancelsAndMarkerCanBeReadAgain() {
        val alert = open().dialogFor(8)
        assertEquals(activityString(R.string.areader_content_downloading), screen.activity.loadingLabel.text)
        // Cancels from the loading view while the alert is still open.
        screen.activity.loadingCancelButton.performClick()
        // OK on the alert left open after the cancel downloads nothing.
        screen.press(alert, AlertDialog.BUTTON_POSITIVE)
        assertNotNull(screen.dialogFor(8, alert))
        // Two HEAD requests for 8.json, one per reading of the marker, and no media request.
        assertEquals(2, screen.server.requests.count { it == "HEAD /jsons/8.json" })
        assertFalse(screen.server.requests.any { it.contains("/media/") })
    }

    @Test
    fun infoButtonOpensSettings() {
        open().activity.infoButton.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun safetyNoticeShowsOnEachResumeUntilOk() {
        open(safetyNoticeDone = false)
        // With the notice not yet accepted, setup has already shown it.
        val notice = screen.dialog()!!
        screen.controller.pause().resume()
        val again = screen.dialog()!!
        assertTrue(again !== notice && again.isShowing)
        screen.press(again, AlertDialog.BUTTON_POSITIVE)
        // Once OK was pressed, the next resume shows no new notice, so the latest dialog is still
        // the accepted one.
        screen.controller.pause().resume()
        assertTrue(screen.dialog() === again)
    }

    private fun activityString(id: Int) = screen.activity.getString(id)
}
