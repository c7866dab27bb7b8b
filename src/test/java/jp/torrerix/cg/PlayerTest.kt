/*
 * Tests the playback clocks against Robolectric's fake system clock, which advance moves forward
 * without real waiting. Events records each delegate callback with the player that sent it, so
 * order and sender can be asserted. The wall-clock player is checked for counting only playing
 * time and stopping at its duration, the manual player for loop counts, a hand-built QMV file for
 * its stored duration, and weak references for whether dropped animators and released players can
 * be collected.
 */
package jp.torrerix.cg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Playback clocks as content playback uses them: wall-clock time, loops and the finish. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private class Events : Player.Delegate {
        val log = mutableListOf<String>()
        var sender: Player? = null
        override fun didLoop(player: Player) { log += "loop"; sender = player }
        override fun didFinishPlaying(player: Player) { log += "finish"; sender = player }
    }

    /**
     * Whole milliseconds only: 0.5 s becomes 500 ms, and anything below 1 ms is dropped by toLong.
     */
    private fun advance(seconds: Double) = ShadowSystemClock.advanceBy(Duration.ofMillis((seconds * 1000).toLong()))

    @Test
    fun actualTimePlayerCountsPlayingTimeOnlyAndFinishesAtItsDuration() {
        val player = ActualTimePlayer(2.0)
        val events = Events()
        player.delegate = events
        player.play()
        advance(0.5)
        assertEquals(0.5, player.currentTime, 1e-9)
        player.pause()
        advance(10.0)
        // Ten seconds spent paused leave currentTime at 0.5.
        assertEquals(0.5, player.currentTime, 1e-9)
        player.play()
        // From 0.5, two more seconds would reach 2.5, but the clock stops at the 2.0 duration and
        // reports one finish.
        advance(2.0)
        assertFalse(player.isPlaying)
        assertEquals(2.0, player.currentTime, 1e-9)
        assertEquals(listOf("finish"), events.log)
        assertSame(player, events.sender)
        // With the delegate cleared, the next finish reaches no one.
        player.delegate = null
        player.play()
        advance(0.5)
        assertFalse(player.isPlaying)
        assertEquals(listOf("finish"), events.log)
    }

    @Test
    fun loopsCountDownBeforeTheFinishAndNegativeLoopsNeverFinish() {
        val player = ManualPlayer(1.0)
        val events = Events()
        player.addDelegate(events)
        player.numberOfLoops = 2
        player.play()
        // On a 1 s clip, 2.5 s wraps twice, firing didLoop each time and using up both loops, and
        // ends 0.5 s into the third pass.
        player.update(2.5)
        assertEquals(listOf("loop", "loop"), events.log)
        assertEquals(0.5, player.currentTime, 1e-9)
        assertEquals(0, player.numberOfLoops)
        // 0.5 + 1.0 passes the end with no loops left, so the clock stops at exactly 1.0 and
        // finishes.
        player.update(1.0)
        assertEquals(listOf("loop", "loop", "finish"), events.log)
        assertFalse(player.isPlaying)
        assertEquals(1.0, player.currentTime, 1e-9)

        val forever = ManualPlayer(1.0)
        forever.numberOfLoops = -1
        forever.play()
        // With −1 loops, 10.25 s wraps ten times and ends at 0.25, still playing.
        forever.update(10.25)
        assertTrue(forever.isPlaying)
        assertEquals(0.25, forever.currentTime, 1e-9)
    }

    /** A QMV movie of 2 frames and 2 s without audio. */
    private fun qmvFile(): File {
        // Header, version, padding, 2 frames, no audio, duration 2 s, max image size, frame table
        // (little-endian, as QMVPlayer reads it).
        val bytes = ByteBuffer.allocate(1 + 8 + 1 + 4 + 8 + 8 + 8 + 16).order(ByteOrder.LITTLE_ENDIAN)
            .put(0xFF.toByte()).putLong(1L shl 32).put(0).putInt(2).putLong(0).putDouble(2.0).putLong(0)
            .putLong(0).putLong(0).array()
        // Removed when the JVM exits.
        return File.createTempFile("movie", ".qmv").apply { writeBytes(bytes); deleteOnExit() }
    }

    @Test
    fun qmvMovieWithoutAudioPlaysForItsStoredDurationAndFinishes() {
        val player = QMVPlayer(qmvFile())
        val events = Events()
        player.delegate = events
        player.play()
        advance(1.0)
        // Matches the 2.0 written into the file.
        assertEquals(2.0, player.duration, 0.0)
        assertEquals(1.0, player.currentTime, 1e-9)
        // Two and a half seconds in total clamp at 2.0 and fire a single finish.
        advance(1.5)
        assertEquals(2.0, player.currentTime, 1e-9)
        assertFalse(player.isPlaying)
        assertEquals(listOf("finish"), events.log)
        assertSame(player, events.sender)
    }

    @Test
    fun droppedQmvAnimatorAndReleasedWebMPlayerAreCollected() {
        val webM = File.createTempFile("movie", ".webm").apply { writeText("movie\nwidth=4\nheight=2\nduration=1\n"); deleteOnExit() }
        val animator = WeakReference(QMV(qmvFile()).createTextureAnimator())
        // The player is released before its only strong reference is dropped; the animator is
        // simply dropped.
        val player = WeakReference(WebM(webM).createPlayer()).apply { get()!!.release() }
        // A gc request may not collect at once, so it is retried up to 50 times with short sleeps
        // until both references clear.
        for (i in 1..50) if (animator.get() != null || player.get() != null) { System.gc(); Thread.sleep(20) }
        assertNull(animator.get())
        assertNull(player.get())
    }
}
