package jp.torrerix.ar

import android.app.Activity
import jp.torrerix.ar.rx.rx_results
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdjusterTest {

    private fun target() = TexturedRectEngine.Target(Image(2, 2, PixelFormat.RGBA))

    private fun result(target: TexturedRectEngine.Target?, trackingId: Int, x: Double) =
        TexturedRectEngine.Result(null, Integer(trackingId) as Int, Matrix4x4.getTranslation3(Vector3(x, 0.0, 1.0)), null, null, target)

    /** One filter per target across frames (keyed by Union values), or per tracking id when multi-detection is allowed. */
    @Test
    fun adjusterKeepsOneFilterPerTargetAcrossFrames() {
        var created = 0
        val adjuster = TexturedRectEngine.Adjuster(FilterFactory { created++; MeanFilter() })
        val a = target()
        val b = target()
        adjuster.adjustResults(listOf(result(a, 1000, 0.0), result(b, 1001, 5.0)))
        assertEquals(2, created)

        // Next frame: a under a new tracking id, b not seen. a's filter goes on smoothing from
        // its last pose (no time has passed), b's filter holds b as an estimate.
        val frame2 = adjuster.getFullAdjustmentResults(listOf(result(a, 1002, 1.0)))
        assertEquals(2, created)
        assertEquals(0.0, frame2[0].engineResult.transformation.e14, 1e-9)
        assertFalse(frame2[0].filterResult.isEstimated)
        assertEquals(b, frame2[1].engineResult.target)
        assertTrue(frame2[1].filterResult.isEstimated)

        val multi = target().apply { isMultiDetectionAllowed = true }
        adjuster.adjustResults(listOf(result(multi, 5000, 0.0), result(multi, 5001, 0.0)))
        adjuster.adjustResults(listOf(result(multi, 5000, 0.0)))
        assertEquals(4, created)
    }

    /** adjustResult gives the input's own adjusted result, or null when its filter rejects it; a result without a target is kept by tracking id. */
    @Test
    fun adjustResultGivesItsOwnResultOrNull() {
        // Rejects poses beyond x = 5; holds the last pose as an estimate.
        val adjuster = TexturedRectEngine.Adjuster(FilterFactory { object : Filter() {
            override fun filter(valid: Boolean, t: Matrix4x4, elapsed: Double) = Filter.Result(!valid || t.e14 < 5, !valid, 0.0, t)
        } })
        assertEquals(1000, adjuster.adjustResult(result(target(), 1000, 0.0)).trackingId)
        assertNull(adjuster.adjustResult(result(target(), 1001, 9.0)))
        assertEquals(1002, adjuster.adjustResult(result(null, 1002, 0.0)).trackingId)
    }

    @Test
    fun resultsStreamStartsTheCameraAndUnsubscribingStopsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val arView = ARView<Int>(activity)
        activity.setContentView(arView)
        arView.videoStream = CameraVideoStream.createRearCameraVideoStream(activity)
        arView.onResume()
        val subscription = rx_results(arView) { 1 }.subscribe()
        assertTrue(arView.videoStream.isStreaming)
        subscription.unsubscribe()
        assertFalse(arView.videoStream.isStreaming)
        assertNull(arView.delegate)
        // Paused, the preview surface is gone: a start waits for the next one.
        arView.onPause()
        val again = rx_results(arView) { 1 }.subscribe()
        assertFalse(arView.videoStream.isStreaming)
        arView.onResume()
        assertTrue(arView.videoStream.isStreaming)
        again.unsubscribe()
    }
}
