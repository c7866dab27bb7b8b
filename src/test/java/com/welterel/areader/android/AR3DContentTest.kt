/*
 * Drives ARActivity through ARScreen by feeding marker frames until content loads, then checks the
 * loaded contents: node tree and pose, playback and its completion action, pause and resume, the
 * earth-revolution viewer's rate, touch gestures, the selection and lighting controls, and
 * buttons. setUp gives each test a fresh screen and tearDown closes it. Many checks run inside
 * screen.until because the activity reacts on the main looper and background work, so a condition
 * is polled while the same marker frame keeps being fed.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import com.welterel.areader.Language
import com.welterel.areader.host.Markers
import jp.torrerix.cg.Light
import jp.torrerix.cg.QMD
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Sphere
import jp.torrerix.math.Matrix4x4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import rx.schedulers.TestScheduler
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/** AR3D contents on their marker: sample 1 (stubs/content/jsons/1.json), 8 (alert, selection, lighting, sound, action) and 9 (always lit). */
@RunWith(RobolectricTestRunner::class)
class AR3DContentTest {
    private lateinit var screen: ARScreen
    /**
     * Marker frames cached by content id; getOrPut calls Markers.frame only on the first request
     * for an id. JUnit makes a new test instance per test, so the cache lasts one test.
     */
    private val frames = mutableMapOf<Int, ByteArray>()
    private fun frame(id: Int) = frames.getOrPut(id) { Markers.frame(id) }

    @Before
    fun setUp() {
        screen = ARScreen()
    }

    @After
    fun tearDown() {
        screen.close()
    }

    private fun load(id: Int): ARActivity.Content {
        // Content 8 first shows an alert that must be confirmed, so its marker is shown until that
        // dialog appears and OK is pressed; other ids go straight to waiting for contentState.
        if (id == 8) screen.press(screen.dialogFor(8), AlertDialog.BUTTON_POSITIVE)
        screen.until(frame(id)) { screen.activity.contentState != null }
        // The !! holds because until returns only once contentState is non-null and otherwise
        // fails on its timeout.
        return screen.activity.contentState!!.content
    }

    /**
     * Re-keys cgObjectToNode by each object's English name so nodes can be looked up by name;
     * mapKeys keeps the map's iteration order, which the first test asserts, and objects sharing a
     * name would collapse into the later entry.
     */
    private fun ARActivity.Content.nodesNamed() = cgObjectToNode.mapKeys { it.key.name[listOf(Language.English)] }

    private fun label() = screen.activity.navigationLabel.text.toString()

    @Test
    fun objectsFormNodeTreeRenderedWithMarkerPose() {
        val content = load(1)
        val nodes = content.nodesNamed()
        assertEquals(listOf("light", "picture", "screen", "ball", "axis", "ring", "group", "model"), nodes.keys.toList())
        // Eight named nodes but only five direct children: ball, axis and ring sit under group,
        // leaving light, picture, screen, group and model on modelingNode.
        assertEquals(5, content.modelingNode.children.size)
        assertEquals(listOf(nodes["ball"], nodes["axis"], nodes["ring"]), nodes["group"]!!.children)
        assertTrue(nodes["light"]!!.elements[0] is Light && nodes["picture"]!!.elements[0] is Quad)
        assertTrue(nodes["ball"]!!.elements[0] is Sphere && nodes["axis"]!!.elements[0] is Line)
        assertTrue(nodes["ring"]!!.elements[0] is Circle && nodes["model"] is QMD.Node)
        // Picks the single moved entry of each node's transformation so one list comparison checks
        // all four placements.
        val moves = listOf(nodes["picture"]!!.transformation.e14, nodes["screen"]!!.transformation.e14,
                nodes["group"]!!.transformation.e34, nodes["model"]!!.transformation.e24)
        assertEquals(listOf(-0.5, 0.5, 0.3, 0.5), moves)
        var pose: Matrix4x4? = null
        // pose is overwritten on every detection, so the wait below compares the content root with
        // the latest pose reported for marker 1, within 1e-9.
        val subscription = screen.activity.ar.detection.subscribe { pose = it.codedRectEngineResult?.transformation }
        screen.until(frame(1)) { pose != null && content.node.transformation.nearlyEquals(pose, 1e-9) }
        subscription.unsubscribe()
        // Rules out a trivial match: a pose near identity would mean no marker transform reached
        // the content.
        assertTrue(!content.node.transformation.nearlyEquals(Matrix4x4.getIdentity(), 1e-3))
    }

    @Test
    fun playerStartsOnMarkerAndActionRunsAtCompletionAfterTheSound() {
        val player = load(8).player!!
        screen.until(frame(8)) { player.isPlaying }
        // The sound is the key typed as MediaPlayer and the movie is the one other key; each
        // single throws unless exactly one key matches, so this also requires two players.
        val sound = player.playerToFinished.keys.single { it is jp.torrerix.cg.MediaPlayer }
        val movie = player.playerToFinished.keys.single { it !== sound }
        assertTrue(sound.isPlaying && movie.isPlaying)
        // The movie (3 s) ends while the sound (6 s) still plays; the action waits for the sound.
        screen.until(frame(8)) { player.playerToFinished[movie] == true }
        // currentTime above 2.5 shows the sound kept playing past the movie's end instead of
        // stopping with it.
        assertTrue(sound.isPlaying && sound.currentTime > 2.5)
        // No activity may start yet: the action must not fire on the movie's completion alone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        // startedBy keeps showing marker 8 until the action starts WebActivity.
        val intent = screen.startedBy(8)
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.com/done", intent.getStringExtra("URL"))
        assertTrue(player.playerToFinished[sound] == true && !sound.isPlaying && !player.isPlaying)
    }

    @Test
    fun pauseStopsAndReleasesTheSoundAndMovieAndResumeSelectsTheFirstObjectAgain() {
        val content = load(8)
        // Waits for playback and for both selector entries before pausing, so pause acts on fully
        // set-up content.
        screen.until(frame(8)) { content.player!!.isPlaying && screen.activity.contentSelector.childCount == 2 }
        screen.controller.pause()
        // A released WebM movie no longer knows its length.
        screen.until { shadowOf(content.mediaPlayers.single()).state == ShadowMediaPlayer.State.END && content.textureAnimators.single().player.duration.isNaN() }
        // After release no player in playerToFinished is still playing.
        assertFalse(content.player!!.playerToFinished.keys.any { it.isPlaying })
        screen.controller.resume()
        // After resume the alert for content 8 appears again; load(8) confirms it and returns the
        // newly loaded content, whose second child is used below.
        val plain = load(8).modelingNode.children[1]
        screen.until(frame(8)) { screen.activity.contentSelector.childCount == 2 }
        assertTrue((screen.activity.contentSelector.getChildAt(0) as RadioButton).isChecked)
        // The reset selection leaves the second object disabled.
        screen.until(frame(8)) { !plain.isEnabled }
    }

    @Test
    fun earthRevolutionViewerTimesOnTheGivenScheduler() {
        // TestScheduler makes time virtual: advanceTimeBy moves the viewer's clock by exactly 250
        // ms without sleeping, so the rate depends only on that virtual time.
        val scheduler = TestScheduler()
        val frames = PublishSubject.create<Matrix4x4?>()
        val taps = PublishSubject.create<Unit>()
        var rate: Double? = null
        EarthRevolutionAR3DContentViewer(frames, taps, Matrix4x4.getIdentity(), scheduler).rate.subscribe { rate = it }
        taps.onNext(Unit)
        scheduler.advanceTimeBy(250, TimeUnit.MILLISECONDS)
        // A frame, here a null pose, is what makes the viewer emit; after the tap and 250 ms the
        // rate must be 0.5.
        frames.onNext(null)
        assertEquals(0.5, rate!!, 1e-9)
    }

    @Test
    fun doubleTapEntersViewerModeAndPinchScaleStaysInBounds() {
        val content = load(1)
        val arView = screen.activity.arView
        // Waits for navigation mode first so the taps start from that state.
        screen.until(frame(1)) { label() == screen.activity.getString(R.string.areader_navigation_mode) }
        val t = SystemClock.uptimeMillis()
        // Two taps at the same point 100 ms apart, each held 50 ms, form the double tap that
        // switches to operation mode.
        for (down in listOf(t, t + 100)) {
            arView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            arView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        }
        screen.until(frame(1)) { label() == screen.activity.getString(R.string.areader_navigation_operation) }
        // Entry (0,0) of scalingNode's transformation is read as the scale factor.
        fun scale() = content.scalingNode.transformation.get(0, 0)
        // If scale followed the span ratio, a threefold spread from 1 would reach 3, so settling
        // at 2.0 shows the upper bound; the fivefold squeeze from 2.0 would give 0.4 and settles
        // at the lower bound 0.5.
        pinch(arView, 200f, 600f)
        screen.until(frame(1)) { scale() == 2.0 }
        pinch(arView, 1000f, 200f)
        screen.until(frame(1)) { scale() == 0.5 }
    }

    /** Two fingers on [view] move from [from] to [to] pixels apart. */
    private fun pinch(view: View, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, pointers: Int, span: Float, time: Long): MotionEvent {
            val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Pointers sit symmetrically about x=240, pointer 0 at 240 - span/2 and pointer 1 at
            // 240 + span/2, so their distance equals span; e.g. span 200 puts them at 140 and 340.
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 240f + (it * 2 - 1) * span / 2; y = 300f; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(t, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, from, t))
        // Pointer index 1 in the action bits marks the second finger going down; every event keeps
        // down time t.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from, t + 10))
        // Ten moves 20 ms apart change the span linearly, e.g. 200 to 600 goes 240, 280, ... 600.
        for (step in 1..10) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10, t + 10 + step * 20L))
        }
        // The second finger lifts at t+240 and the first at t+250, ending the gesture.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to, t + 240))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, to, t + 250))
    }

    @Test
    fun contentSelectionAndLightingSwitchChangeEnabledNodes() {
        val content = load(8)
        // The first two children of modelingNode are the lit and plain objects offered by the
        // selector.
        val (lit, plain) = content.modelingNode.children
        fun enabled() = listOf(lit.isEnabled, plain.isEnabled)
        // Initially lighting is on and the first object is selected, so only lit is enabled.
        screen.until(frame(8)) { screen.activity.lightingSwitch.isChecked && screen.activity.contentSelector.childCount == 2 }
        assertEquals(View.VISIBLE, screen.activity.lightingControlView.visibility)
        assertEquals(listOf(true, false), enabled())
        // Turning lighting off disables lit without enabling plain.
        screen.activity.lightingSwitch.performClick()
        screen.until(frame(8)) { enabled() == listOf(false, false) }
        screen.activity.contentSelector.check(1)
        assertEquals(listOf(false, true), enabled())
        // With the second object selected, turning lighting back on leaves plain as the only
        // enabled node.
        screen.activity.lightingSwitch.performClick()
        screen.until(frame(8)) { enabled() == listOf(false, true) }
        // Back on the first object with lighting on, lit is enabled again: it shows only while
        // both hold.
        screen.activity.contentSelector.check(0)
        screen.until(frame(8)) { enabled() == listOf(true, false) }
    }

    @Test
    fun alwaysLitContentIsLitWithNoLightingControl() {
        // Content 9 also has two children; here lit is enabled, dark disabled and the switch reads
        // on.
        val (lit, dark) = load(9).modelingNode.children
        screen.until(frame(9)) { lit.isEnabled }
        assertEquals(listOf(true, false, true), listOf(lit.isEnabled, dark.isEnabled, screen.activity.lightingSwitch.isChecked))
        // GONE rather than INVISIBLE, so the control takes no layout space; content 8 shows it as
        // VISIBLE.
        assertEquals(View.GONE, screen.activity.lightingControlView.visibility)
    }

    @Test
    fun buttonRunsItsAction() {
        load(1)
        // Content 1 gets exactly one button; clicking it runs its action, which starts an activity
        // carrying the URL extra.
        screen.until(frame(1)) { screen.activity.buttonsView.childCount == 1 }
        (screen.activity.buttonsView.getChildAt(0) as ImageButton).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://example.com/", intent.getStringExtra("URL"))
    }
}
