// Host side (not app code): the start command, in place of a phone's launcher. Run by
//   mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dareader.contentId=N]
// It starts the content-server stand-in (ContentServer, stubs/content), plays a phone with an
// accelerometer, a store app (for market:// links) and a display that runs view animations on the
// clock, opens the app's MAIN/LAUNCHER activity (SplashActivity), grants the permissions the app
// asks for, follows each activity the app starts (built and shown in turn; an intent for another
// app is only printed), answers each dialog as a user would (its positive or only button, or its
// first item, once shown for 0.5 s), and prints each screen when it opens or changes: the activity
// name and extras, visible texts, [buttons], <images>, the web page or movie shown, dialogs. With
// areader.contentId it shows that id's printed marker (Markers) to the camera stand-in
// (ShadowRearCamera) while the AR screen is in front with no dialog. It stops when nothing has
// changed for 10 s of app time, when the app closes, or after 60 s.
package com.welterel.areader.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.welterel.areader.android.ARActivity
import jp.torrerix.ar.ShadowRearCamera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private var current: ActivityController<out Activity>? = null
    private var shown = emptyList<String>()
    /** When each dialog was first seen (app time); never, once it is answered. */
    private val seenDialogs = mutableMapOf<Dialog, Long>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var lastError: String? = null

    @Test
    fun start() {
        println("Content server at ${ContentServer.shared.baseUrl}")
        // The phone's display: view animations run on the clock, frame by frame.
        ShadowChoreographer.setPaused(true)
        // The phone: an accelerometer (the VR screen's) and a store app for market:// links.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val store = ComponentName("store", "Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        val marker = Integer.getInteger("areader.contentId")?.let { Markers.frame(it) }
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (quiet < 500 && System.currentTimeMillis() < end) {
            val activity = current?.get() ?: break
            quiet = try {
                // A user reads a dialog before pointing the camera at the marker.
                if (marker != null && activity is ARActivity && ShadowDialog.getShownDialogs().none { it.isShowing }) ShadowRearCamera.feed(marker)
                Thread.sleep(5)
                looper.idleFor(Duration.ofMillis(20))
                if (step(activity)) 0 else quiet + 1
            } catch (e: Throwable) {
                if ("$e" != lastError) {
                    lastError = "$e"
                    println("  error: $e")
                }
                quiet + 1
            }
        }
        println(if (current == null) "(the app has closed)" else if (quiet < 500) "(stopped after 60 s)" else "(nothing more changes)")
    }

    /** Builds and shows the activity that [intent] names; prints its name and extras. */
    private fun open(intent: Intent) {
        val extras = intent.extras?.let { e -> e.keySet().filter { it != "service" }.map { "$it=${e.get(it)}" } }
        println((listOf("== " + intent.component!!.shortClassName.removePrefix(".")) + extras.orEmpty()).joinToString(" "))
        shown = emptyList()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        current = try {
            Robolectric.buildActivity(type, intent).setup()
        } catch (e: Throwable) {
            println("  fails to open: $e")
            null
        }
    }

    /** One look at the screen in front: prints it, answers what it asks, follows what it starts. True if anything changed. */
    private fun step(activity: Activity): Boolean {
        val screen = mutableListOf<String>().also { collect(activity.window.decorView, it) }
        var changed = screen != shown
        screen.filter { it !in shown }.forEach { println("  $it") }
        shown.filter { it !in screen }.forEach { println("  (gone: $it)") }
        shown = screen
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            println("  asks for ${request.requestedPermissions.joinToString()}: granted")
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            changed = true
        }
        // A user reads a dialog for half a second before answering it.
        val now = SystemClock.uptimeMillis()
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing && seenDialogs.getOrPut(it) { now } <= now - 500 }) {
            seenDialogs[dialog] = Long.MAX_VALUE
            answer(dialog)
            changed = true
        }
        // The permission request was answered above; the intent it starts is not another screen.
        val next = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        if (next != null && next.component?.packageName == app.packageName) {
            if (activity.isFinishing) current!!.pause().stop().destroy() else current!!.pause().stop()
            open(next)
            return true
        }
        if (next != null) println("  opens another app: ${next.action} ${next.dataString}")
        if (activity.isFinishing) {
            println("  ${activity.javaClass.simpleName} closes")
            current!!.pause().stop().destroy()
            current = null
        }
        return changed || next != null || current == null
    }

    private fun collect(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        when (view) {
            is Button -> into += "[${view.text.ifEmpty { name(view) }}]"
            is TextView -> if (view.text.isNotBlank()) into += flat(view.text)
            is ImageButton -> into += "[${name(view)}]"
            is ImageView -> if (view.id != View.NO_ID) into += "<${name(view)}>"
            is VideoView -> into += "movie ${shadowOf(view).videoURIString}"
            is WebView -> into += "web page ${shadowOf(view).lastLoadedUrl}"
            is ViewGroup -> for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
        }
    }

    private fun flat(text: CharSequence?) = text.toString().lines().filter { it.isNotBlank() }.joinToString(" ")

    private fun name(view: View) = if (view.id == View.NO_ID) "button" else view.resources.getResourceEntryName(view.id)

    /** Prints [dialog] and presses what a user who goes on would press. */
    private fun answer(dialog: Dialog) {
        if (dialog !is AlertDialog) return println("  dialog ${dialog.javaClass.simpleName}")
        val shadow = shadowOf(dialog)
        val items = dialog.listView?.let { shadow.items }.orEmpty()
        val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }
        println("  dialog: ${listOf(shadow.title, shadow.message).filter { !it.isNullOrBlank() }.joinToString(" / ") { flat(it) }} " +
            (items.map { "($it)" } + buttons.map { "[${it.text}]" }).joinToString(" "))
        when {
            buttons.isNotEmpty() -> buttons.first().also { println("  presses [${it.text}]") }.performClick()
            items.isNotEmpty() -> shadow.clickOnItem(0).also { println("  picks (${items[0]})") }
        }
    }
}
