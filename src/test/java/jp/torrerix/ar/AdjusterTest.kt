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

    private fun result(target: TexturedRectEngine.Target, trackingId: Int, x: Double) =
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
    }
}
