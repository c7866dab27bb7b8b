package jp.torrerix.math

import jp.torrerix.ar.BilinearImageInterpolator
import jp.torrerix.ar.Image
import jp.torrerix.ar.PixelFormat
import org.junit.Assert.assertEquals
import org.junit.Test

class MathTest {

    /** Camera coordinates have x to the right, y down and z ahead: a rotation takes the upper direction to -y. */
    @Test
    fun viewingTransformationIsARotation() {
        val m = Matrix4x4.getViewingTransformation3(Vector3(0.0, 0.0, 0.0), Vector3(1.0, 0.0, 1.0), Vector3(0.0, 1.0, 0.0))
        assertEquals(1.0, m.determinant, 1e-9)
        assertEquals(-1.0, m.multiply(Vector4(0.0, 1.0, 0.0, 1.0)).y, 1e-9)
    }

    /** Sides that stay parallel (no vanishing point) are divided evenly. */
    @Test
    fun perspectiveOfARectangle() {
        val point = Perspective(Vector2(0.0, 0.0), Vector2(4.0, 0.0), Vector2(4.0, 2.0), Vector2(0.0, 2.0)).getConvertedPoint(Vector2(0.25, 0.75))
        assertEquals(1.0, point.x, 1e-9)
        assertEquals(1.5, point.y, 1e-9)
    }

    @Test
    fun imageSamplingClampsAtTheEdgeAndYuv422TakesTwoBytesAPixel() {
        val image = Image(2, 1, PixelFormat.LUMINANCE, byteArrayOf(100, 0))
        assertEquals(100 / 255.0, BilinearImageInterpolator().getInterpolatedValue(image, 0.25, 0.5, 0), 1e-9)
        assertEquals(16, PixelFormat.YUV422.getByteLength(4, 2))
    }
}
