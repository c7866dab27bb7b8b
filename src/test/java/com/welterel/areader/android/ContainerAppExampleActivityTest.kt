/*
 * Checks that the example's open button starts SplashActivity and that the service read back from
 * the started intent is in embedding mode.
 */
package com.welterel.areader.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContainerAppExampleActivityTest {
    @Test
    fun openButtonStartsTheSplashWithTheService() {
        val activity = Robolectric.buildActivity(ContainerAppExampleActivity::class.java).setup().get()
        activity.getOpenAReaderButton().performClick()
        // nextStartedActivity takes the intent the click queued.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        assertTrue(AReaderService.getFromIntent(activity, started).isEmbedding)
    }
}
