/*
 * Checks the web screen built from an intent carrying a URL and a flag that forbids the external
 * browser. start returns the controller after setup so a test can also drive pause and resume,
 * while open only takes the activity. The tests cover loading the URL, handing it to the browser
 * after the confirmation dialog's positive button, and the WebView following the activity's pause
 * and resume.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val url = "https://example.com/"

    private fun open(forbidden: Boolean): WebActivity = start(forbidden).get()

    private fun start(forbidden: Boolean): ActivityController<WebActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra(WebActivity.PARAM_URL, url)
            .putExtra(WebActivity.PARAM_EXTERNAL_BROWSER_FORBIDDEN, forbidden)
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup()
    }

    @Test
    fun loadsTheUrlAndOpensItInTheBrowserOnConfirmation() {
        val activity = open(forbidden = false)
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        activity.actionButton.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs any work the click posted before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The browser gets a plain VIEW intent for the same URL.
        assertEquals(url, started.dataString)
    }

    @Test
    fun returningResumesThePausedWebView() {
        // Pause then resume through the controller must reach the WebView's own onPause and
        // onResume.
        val webView = shadowOf(start(forbidden = false).pause().resume().get().webView)
        assertTrue(webView.wasOnPauseCalled() && webView.wasOnResumeCalled())
    }

    @Test
    fun forbiddenExternalBrowserDisablesTheActionButton() {
        assertFalse(open(forbidden = true).actionButton.isEnabled)
    }
}
