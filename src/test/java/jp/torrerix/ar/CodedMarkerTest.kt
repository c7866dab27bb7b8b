package jp.torrerix.ar

import com.welterel.areader.android.ARScreen
import com.welterel.areader.host.Markers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The camera shows a printed coded marker: ARActivity's detection stream reads it with the app's Coder. */
@RunWith(RobolectricTestRunner::class)
class CodedMarkerTest {

    /** The content ids the AR screen's detection reports for the first frames showing [frame]. */
    private fun detect(frame: ByteArray): List<Int?> {
        val screen = ARScreen()
        val ids = mutableListOf<Int?>()
        val subscription = screen.activity.ar.detection.subscribe { ids.add(it.contentId) }
        screen.until(frame) { ids.isNotEmpty() }
        subscription.unsubscribe()
        screen.close()
        return ids
    }

    @Test
    fun markerGivesItsContentId() {
        assertEquals(1, detect(Markers.frame(1)).last())
        assertEquals(123456, detect(Markers.frame(123456)).last())
    }

    @Test
    fun squareWithoutValidCodeGivesNone() {
        // Two wrong bits: the Hamming code detects them and Coder rejects the square.
        val twoErrors = Markers.bits(5).also { it[10] = !it[10]; it[11] = !it[11] }
        assertEquals(listOf<Int?>(null), detect(Markers.frame(twoErrors)).distinct())
        // Direction 1 instead of 2: the checker no longer matches the id.
        val wrongChecker = Markers.bits(5).also { it[2] = false }
        assertEquals(listOf<Int?>(null), detect(Markers.frame(wrongChecker)).distinct())
    }
}
