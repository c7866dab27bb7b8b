package com.welterel.areader.android

import android.graphics.Bitmap
import com.welterel.areader.VRContent
import java.nio.FloatBuffer
import jp.torrerix.cg.Color
import jp.torrerix.cg.Image
import jp.torrerix.cg.Node
import jp.torrerix.cg.Quad
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Writes in column-major order: row one (e11 to e14) goes to indices 0, 4, 8 and 12.
 */
internal fun Matrix4x4.glMatrix(): FloatBuffer {
    val buffer = FloatBuffer.allocate(16)
    buffer.put(0, e11.toFloat())
    buffer.put(4, e12.toFloat())
    buffer.put(8, e13.toFloat())
    buffer.put(12, e14.toFloat())
    buffer.put(1, e21.toFloat())
    buffer.put(5, e22.toFloat())
    buffer.put(9, e23.toFloat())
    buffer.put(13, e24.toFloat())
    buffer.put(2, e31.toFloat())
    buffer.put(6, e32.toFloat())
    buffer.put(10, e33.toFloat())
    buffer.put(14, e34.toFloat())
    buffer.put(3, e41.toFloat())
    buffer.put(7, e42.toFloat())
    buffer.put(11, e43.toFloat())
    buffer.put(15, e44.toFloat())
    return buffer
}

/**
 * Reverses glMatrix, reading a column-major array back into row order.
 */
internal fun FloatArray.toMatrix4x4(): Matrix4x4 = Matrix4x4(
        this[0], this[4], this[8], this[12],
        this[1], this[5], this[9], this[13],
        this[2], this[6], this[10], this[14],
        this[3], this[7], this[11], this[15])

internal const val controlBarAnimateDelay: Long = 5000 // ms
internal const val controlBarAnimateDuration: Long = 1000 // ms

internal const val actionIndicatorAnimateDelay: Long = 5000 // ms
internal const val actionIndicatorAnimateDuration: Long = 1000 // ms

internal const val numberOfSlices = 40

internal const val numberOfStacks = 30

/**
 * If ids repeat, the last match wins; no match gives null.
 */
internal fun VRContent.partWithId(id: String): VRContent.Part? = parts.filter { it.id == id }.run { if (size > 0) last() else null }

/**
 * Removing index 0 until empty means shifting indices never skip a child.
 */
internal fun Node.removeAllChildren() = kotlin.run { while (children.size > 0) removeChild(0) }

internal fun VRContent.Part.Focus.focusNode(image: Bitmap, longitude: Double, latitude: Double): Node {
    val quad = Quad(Color(255, 255, 255, 125), Texture(Image(image)))
    val setting = StandardRenderSetting.createStandardSetting()
    setting.isDepthTestEnabled = false
    quad.setSetting(setting)
    val node = Node(quad)
    node.rotate(90.0.degreesToRadians(), Vector3(0.0, 1.0, 0.0))
    node.rotate(90.0.degreesToRadians(), Vector3(1.0, 0.0, 0.0))
    node.rotate(latitude, Vector3(0.0, 1.0, 0.0))
    node.rotate(180.0.degreesToRadians() - longitude, Vector3(0.0, 0.0, 1.0))
    // Scaled by the sine of the allowable angle; 30 degrees gives 0.5.
    node.scale(sin(point.allowableAngleInRadians()))
    return node
}

internal fun VRContent.Part.Focus.Point.allowableAngleInRadians(): Double = allowableAngle.degreesToRadians()

/**
 * x and y are fractions: x of 0..1 spans 0..2π, y spans 0..π; x = 0.25 gives π/2.
 */
internal fun VRContent.Part.Focus.Point.geographicCoords(): List<Pair<Double, Double>> = listOf(
        xLeft.let { x -> x * (Math.PI * 2) to y * Math.PI },
        xRight.let { x -> x * (Math.PI * 2) to y * Math.PI }
)

/**
 * Points lie on a sphere of radius 0.5; y = 0 maps to (0, 0, 0.5).
 */
internal fun VRContent.Part.Focus.Point.mapCoordsToModelCoords(): List<Vector3> =
        geographicCoords().map { (x, y) ->
            Vector3(
                    cos(x) * 0.5 * sin(y),
                    sin(x) * 0.5 * sin(y),
                    cos(y) * 0.5)
        }

/**
 * Negates y to move between the two frames.
 */
internal fun Vector3.modelCoordToSphereCoord(): Vector3 = Vector3(x, -y, z)

internal fun Double.degreesToRadians(): Double = this * Math.PI / 180

internal fun Double.radiansToDegrees(): Double = this * 180 / Math.PI
