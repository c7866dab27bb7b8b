package com.welterel.areader.host

import com.welterel.areader.Coder
import jp.torrerix.ar.HammingCoder

/**
 * Host side (not app code): printed coded markers as the rear camera sees them, for the tests and
 * the start command. [bits] is the inverse of com.welterel.areader.Coder.decode; [frame] prints a
 * dark square with its bright bits on white paper, seen with a slight perspective, as an NV21
 * camera frame. Runs in the Robolectric sandbox (HammingCoder is the native stand-in's).
 */
object Markers {

    /** The marker's corners in a 640x480 frame, in the unit square's order (0,0), (1,0), (1,1), (0,1). */
    private val CORNERS = doubleArrayOf(200.0, 125.0, 440.0, 115.0, 450.0, 365.0, 190.0, 355.0)
    private const val DARK: Byte = 30
    private const val BRIGHT: Byte = -31 // 225
    private const val BIT_RADIUS = 0.035

    /** The 32 bits (true: bright) of the marker for content [id] (0 until 2^20), in Coder.BitPicker's order. */
    fun bits(id: Int): BooleanArray {
        val order = coderTable<IntArray>("QCBitIndexToBitPositionIndex")
        val inversion = coderTable<BooleanArray>("QCBitInversionTable")
        // Ids in bits 0..19; Coder zeroes bits 20..25 before the Hamming decode, so parity is over those zeros.
        val data = BooleanArray(26) { it < 20 && (id shr it) and 1 == 1 }
        val code = HammingCoder(6).encode(jp.torrerix.ar.Coder.Data(data))
        val logical = BooleanArray(32) { code.getBit(it) }
        // Checker: (bit25 * 2 + bit24) * 3 + direction == id % 11.
        val checker = id % 11
        val direction = checker % 3
        logical[24] = (checker / 3) and 1 == 1
        logical[25] = (checker / 3) shr 1 == 1
        val raw = BooleanArray(32)
        for (i in 0 until 32) raw[order[i]] = logical[i] xor inversion[order[i]]
        // Direction: raw bits 0..3 read 0x01, 0x03 or 0x07 (bit 0 lowest) for direction 0, 1, 2.
        for (i in 0 until 4) raw[i] = i <= direction
        return raw
    }

    /** An NV21 camera frame showing the marker for content [id]. */
    fun frame(id: Int, width: Int = 640, height: Int = 480): ByteArray = frame(bits(id), width, height)

    /** An NV21 camera frame showing a marker whose square holds [bits] (Coder.BitPicker's order). */
    fun frame(bits: BooleanArray, width: Int = 640, height: Int = 480): ByteArray {
        val q = DoubleArray(8) { CORNERS[it] * if (it % 2 == 0) width / 640.0 else height / 480.0 }
        // Unit square to quad: x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (...).
        val dx1 = q[2] - q[4]; val dx2 = q[6] - q[4]; val dx3 = q[0] - q[2] + q[4] - q[6]
        val dy1 = q[3] - q[5]; val dy2 = q[7] - q[5]; val dy3 = q[1] - q[3] + q[5] - q[7]
        val den = dx1 * dy2 - dx2 * dy1
        val g = (dx3 * dy2 - dx2 * dy3) / den
        val h = (dx1 * dy3 - dx3 * dy1) / den
        val a = q[2] - q[0] + g * q[2]; val b = q[6] - q[0] + h * q[6]; val c = q[0]
        val d = q[3] - q[1] + g * q[3]; val e = q[7] - q[1] + h * q[7]; val f = q[1]
        val picker = Coder.BitPicker()
        val brightBits = (0 until 32).filter { bits[it] }.map { picker.getBitPosition(it) }
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val px = x + 0.5
                val py = y + 0.5
                // Inverse map (adjugate of [[a b c] [d e f] [g h 1]]).
                val w = (d * h - e * g) * px + (b * g - a * h) * py + (a * e - b * d)
                val u = ((e - f * h) * px + (c * h - b) * py + (b * f - c * e)) / w
                val v = ((f * g - d) * px + (a - c * g) * py + (c * d - a * f)) / w
                val inside = u in 0.0..1.0 && v in 0.0..1.0
                frame[y * width + x] =
                    if (inside && brightBits.none { Math.hypot(it.x - u, it.y - v) <= BIT_RADIUS }) DARK else BRIGHT
            }
        }
        return frame
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> coderTable(name: String): T =
        Coder::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
}
