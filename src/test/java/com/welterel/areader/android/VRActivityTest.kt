/*
 * Runs the VR viewer against sample content id 3, whose JSON and media are copied into the
 * resource manager's folders before each test along with a fake accelerometer. open builds the
 * activity from an intent carrying the content id, the part id and the service data, then idles
 * the main looper; drawn waits for the GL shadow to draw a frame, which playing needs first. Tests
 * press buttons, feed sensor and rotation events, and read the render object's sphere textures and
 * focus nodes and the video player's state. mediaPlayers installs a create listener that captures
 * each MediaPlayer shadow made later.
 */
package com.welterel.areader.android

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import jp.torrerix.ar.Rotation
import jp.torrerix.ar.ShadowGLSurfaceView
import jp.torrerix.cg.Node
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor

/** The sample VR content (id 3): part "image" (one focus to "video"), part "video" (10 s). */
@RunWith(RobolectricTestRunner::class)
class VRActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = AReaderService(app)
    /**
     * Added to the SensorManager shadow in setUp so the activity finds an accelerometer to
     * register with.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @Before
    fun placeContent() {
        val manager = service.createResourceManager()
        // Paths are relative to the working directory; copyRecursively overwrites files left by
        // earlier tests.
        manager.contentFile(3).writeText(File("stubs/content/jsons/3.json").readText())
        File("stubs/content/media/vr/android").copyRecursively(manager.mediaDirectory(3), true)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(partId: String): VRActivity {
        val intent = Intent(app, VRActivity::class.java)
                .putExtra(VRActivity.PARAM_CONTENT_ID, 3).putExtra(VRActivity.PARAM_PART_ID, partId)
        service.putIntoIntent(intent)
        // setup takes the activity through create, start and resume; the idle then runs whatever
        // it posted to the main looper.
        return Robolectric.buildActivity(VRActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Runs the main looper until the renderer has drawn [activity]'s screen (the first play waits for a frame). */
    private fun drawn(activity: VRActivity) {
        val renderer = Shadow.extract<ShadowGLSurfaceView>(activity.glView)
        runLooperUntil { renderer.framesDrawn > 0 }
    }

    /** Opens the video part and presses play once it is drawn. */
    private fun playVideo() = open("video").also { drawn(it); it.playOrPauseButton.performClick(); idle() }

    /** Collects the shadow of each MediaPlayer made from now on. */
    private fun mediaPlayers() = mutableListOf<ShadowMediaPlayer>().also { made -> ShadowMediaPlayer.setCreateListener { _, shadow -> made.add(shadow) } }

    /**
     * Scale of the first element of the left eye's first focus icon; it grows while the gaze stays
     * on the focus.
     */
    private fun focusScale(activity: VRActivity) =
            (activity.renderObject.focusLeftNode.children[0] as Node).children[0].elements[0].transformation.e11

    @Test
    fun openingAPartLoadsItsTextureAndFocusIcons() {
        val activity = open("image")
        assertNotNull(activity.renderObject.sphereLeft.texture)
        // Both eyes share one texture object.
        assertSame(activity.renderObject.sphereLeft.texture, activity.renderObject.sphereRight.texture)
        assertEquals(1, activity.renderObject.focusLeftNode.children.size)
        assertEquals(1, activity.renderObject.focusRightNode.children.size)
        // A still image part has nothing to play: the play button is off and the seek bar hidden.
        assertFalse(activity.playOrPauseButton.isEnabled)
        assertEquals(View.GONE, activity.seekBarContainer.visibility)
    }

    @Test
    fun thePartChooserSwitchesPart() {
        val activity = open("image")
        activity.switchPartButton.performClick()
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Items follow the content's part order, so index 1 is the video part.
        assertEquals(listOf("image", "video"), chooser.items.map { it.toString() })
        chooser.clickOnItem(1)
        idle()
        assertEquals("video", activity.currentPart.part.id)
        assertEquals(2, activity.renderObject.focusLeftNode.children.size)
        assertNotNull(activity.textureAnimator)
        assertEquals(View.VISIBLE, activity.seekBarContainer.visibility)
    }

    @Test
    fun aFocusHeldLongEnoughFiresItsAction() {
        val activity = open("image")
        // Held upright (portrait) and turned so that the view points at the focus (x 0.25, y 0.5).
        activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 9.8f, 0f)).build())
        val gaze = Rotation(Matrix3x3.getRotation(Math.PI / 2, Vector3(1.0, 0.0, 0.0)))
        // 140 updates on the focus only grow the icon to about 1.014 and keep the part; 20 more
        // complete the hold, and after the looper runs the action has switched to video.
        repeat(140) { activity.didDetectRotation(gaze) }
        assertEquals("image", activity.currentPart.part.id)
        assertEquals(1.014, focusScale(activity), 0.0005)
        repeat(20) { activity.didDetectRotation(gaze) }
        idle()
        assertEquals("video", activity.currentPart.part.id)
    }

    @Test
    fun aSecondPartFreesTheVideoAndShowsTheIndicatorAgain() {
        val players = mediaPlayers()
        val activity = open("video")
        // Seven seconds after opening, the action indicator has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(View.GONE, activity.actionIndicatorView.visibility)
        activity.switchPartButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // shown, and fades 5 s later
        assertEquals(View.VISIBLE, activity.actionIndicatorView.visibility)
        assertEquals(1f, activity.actionIndicatorView.alpha)
        // Leaving the video part released its single MediaPlayer, which is now in END.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun playPauseAndSeekDriveTheVideoPlayer() {
        val activity = playVideo()
        val player = activity.textureAnimator!!.player
        assertTrue(player.isPlaying)
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.vr_btn_pause, shadowOf(activity.playOrPauseButton.drawable).createdFromResId)
        activity.playOrPauseButton.performClick()
        idle()
        assertFalse(player.isPlaying)
        assertEquals(10, activity.seekBar.max)
        activity.seekBar.progress = 4
        // The seek is applied when the touch ends, so the stop callback is invoked directly after
        // setting progress 4 of a maximum of 10.
        shadowOf(activity.seekBar).onSeekBarChangeListener.onStopTrackingTouch(activity.seekBar)
        idle()
        assertEquals(4.0, player.currentTime, 0.01)
    }

    @Test
    fun fromTheARScreenTheVideoPartPlaysToItsEndAndOpensItsWebPage() {
        val ar = ARScreen()
        // ARScreen provides an intent as if content 3 had been opened from the AR screen.
        val activity = Robolectric.buildActivity(VRActivity::class.java, ar.startedBy(3)).setup().get()
        ar.close()
        activity.switchPartButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        drawn(activity)
        activity.playOrPauseButton.performClick()
        val player = activity.textureAnimator!!.player
        assertTrue(player.isPlaying)
        var started: Intent? = null
        // Waits until the application starts any activity; playing to the end must stop the player
        // and open the part's web page.
        runLooperUntil { started = shadowOf(app).nextStartedActivity; started != null }
        assertFalse(player.isPlaying)
        assertEquals(WebActivity::class.java.name, started!!.component!!.className)
        assertEquals("https://example.com/vr", started!!.getStringExtra(WebActivity.PARAM_URL))
    }

    @Test
    fun aMovieThatCantBeReadGoesBack() {
        // Replaces the movie with text so it can't be read; opening must finish the activity and
        // still release its player.
        service.createResourceManager().resourceFile(3, "panorama.mp4").writeText("not a movie")
        val players = mediaPlayers()
        assertTrue(open("video").isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun closeGoesBack() {
        val activity = open("image")
        activity.closeButton.performClick()
        assertTrue(activity.isFinishing)
    }
}
