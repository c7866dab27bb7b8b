package jp.torrerix.ar

import android.app.Activity
import android.os.Looper
import com.welterel.areader.Coder
import com.welterel.areader.host.Markers
import jp.torrerix.ar.rx.rx_results
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The camera shows a printed coded marker; the AR detection (rx_results with ARActivity's coded-rect engine) reads it. */
@RunWith(RobolectricTestRunner::class)
class CodedMarkerTest {

    /** The content ids detected in one camera frame, as the render loop hands them on. */
    private fun detect(frame: ByteArray): List<Int> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val arView = ARView<List<Int>>(activity)
        activity.setContentView(arView)
        arView.videoStream = CameraVideoStream.createRearCameraVideoStream(activity)
        arView.onResume()
        val engine = CodedRectEngine(arView.videoStream.cameraProperty, Coder(), Coder.BitPicker())
        val results = mutableListOf<List<Int>?>()
        val subscription = rx_results(arView) { image -> engine.detectTargets(image).map { it.rectClass } }
            .subscribe { results.add(it) }
        assertTrue(ShadowRearCamera.feed(frame))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        subscription.unsubscribe()
        arView.onPause()
        return results.last()!!
    }

    @Test
    fun markerGivesItsContentId() {
        assertEquals(listOf(1), detect(Markers.frame(1)))
        assertEquals(listOf(123456), detect(Markers.frame(123456)))
    }

    @Test
    fun squareWithoutValidCodeGivesNone() {
        // Two wrong bits: the Hamming code detects them and Coder rejects the square.
        val twoErrors = Markers.bits(5).also { it[10] = !it[10]; it[11] = !it[11] }
        assertEquals(emptyList<Int>(), detect(Markers.frame(twoErrors)))
        // Direction 1 instead of 2: the checker no longer matches the id.
        val wrongChecker = Markers.bits(5).also { it[2] = false }
        assertEquals(emptyList<Int>(), detect(Markers.frame(wrongChecker)))
    }
}
