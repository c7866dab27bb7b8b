package com.welterel.areader.android

import android.app.AlertDialog
import com.welterel.areader.host.Markers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ARDebugTest {
    @Test
    fun debug() {
        val screen = ARScreen()
        val t0 = System.currentTimeMillis()
        screen.activity.ar.contentLoader.mode.subscribe({ println("MODE ${System.currentTimeMillis()-t0} $it ${(it as? ContentLoader.Mode.FinishedLoading)?.result} ${Thread.currentThread().name}") }, { it.printStackTrace() })
        screen.activity.ar.detection.subscribe({ println("DET ${System.currentTimeMillis()-t0} ${it.contentId}") }, { it.printStackTrace() })
        val d = screen.dialogFor(8)
        println("DIALOG1 ${System.currentTimeMillis()-t0}")
        screen.activity.loadingCancelButton.performClick()
        println("CLICKED ${System.currentTimeMillis()-t0}")
        try { screen.until(Markers.frame(8), 3) { false } } catch (e: AssertionError) {}
        println("DIALOG ${screen.dialog() !== d} ${screen.server.requests} ${screen.activity.loadingView.visibility}")
        screen.close()
    }
}
