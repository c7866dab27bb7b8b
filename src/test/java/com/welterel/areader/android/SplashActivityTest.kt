/*
 * Drives the splash screen through its branches: camera and storage permission granted or denied,
 * installed version above or below the server's minimum, and an intent marking an embedded start.
 * start grants permissions and writes the installed versionName before building the activity, and
 * settle advances the 3 s fade and then polls the main looper while the version request runs off
 * the main thread. Each test then checks the next started activity, the latest dialog or
 * isFinishing.
 */
package com.welterel.areader.android

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.welterel.areader.host.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The splash against the content server stand-in, whose version.txt asks for at least 2.0.0. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ContentServer.shared

    @Before
    fun setUp() {
        // The shadow tracks dialogs across tests, so they are cleared for getLatestAlertDialog to
        // see only this test's dialog.
        ShadowAlertDialog.reset()
        // ContentServer.shared points ResourceManager (areader.baseUrl) at the stand-in.
        assertEquals(server.baseUrl + "version.txt", ResourceManager.versionUrl.toString())
    }

    private fun start(installed: String = "2.2.0", granted: Boolean = true, intent: Intent? = null): SplashActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Written before the activity is built and set up, so the installed version is in place
        // when the activity reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = installed
        val controller = if (intent == null) Robolectric.buildActivity(SplashActivity::class.java)
                         else Robolectric.buildActivity(SplashActivity::class.java, intent)
        return controller.setup().get()
    }

    /** Plays the 3 s fade, then runs the main looper until [done] (the version is read on a thread). */
    private fun settle(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(3))
        // Polls for up to 10 s of real time, idling every 20 ms so results posted back from the
        // background thread run; a timeout ends the loop quietly and leaves failure to the
        // caller's asserts.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            looper.idle()
        }
    }

    private fun assertOpensAR(activity: SplashActivity) {
        settle { activity.isFinishing }
        assertEquals(ARActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedAndNewEnoughOpensAR() = assertOpensAR(start())

    @Test
    fun olderThanTheMinimumAsksToUpdateAndOkCloses() {
        val activity = start(installed = "1.9")
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.areader_util_update), shadowOf(dialog).message)
        // The dialog can't be dismissed by back or outside touch; its neutral button must finish
        // the activity without starting another.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun embeddedStartSkipsTheVersionCheck() {
        val intent = Intent(app, SplashActivity::class.java)
        // Marking the intent as an embedded start lets even version 1.0 reach AR, since no version
        // check is made.
        AReaderService(app).putIntoIntent(intent)
        assertOpensAR(start(installed = "1.0", intent = intent))
    }

    @Test
    fun deniedPermissionKeepsTheSplash() {
        // The server's request count before start, so settle can wait for this activity's own
        // version request.
        val asked = server.requests.size
        val activity = start(granted = false)
        // Camera granted but storage denied: one denial must be enough to keep the splash.
        activity.onRequestPermissionsResult(1,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        settle { server.requests.size > asked }
        // Gives a late version result time to arrive and be handled before checking that nothing
        // was started.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // Each nextStartedActivity call takes one entry and gives null when none is left, which
        // ends the sequence.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertFalse(ARActivity::class.java.name in started.toList())
    }
}
