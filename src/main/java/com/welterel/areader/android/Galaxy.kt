/*
 * Turns an image into a point cloud of stars and draws it with fixed-function OpenGL ES. The
 * constructor weights each pixel by the squared sum of its red, green and blue bytes, samples
 * numberOfStars pixels in proportion to that weight, and gives each star a depth that thins away
 * from the centre. Positions and colours are packed once into direct float buffers, which
 * renderInLocalCoords only binds and draws as points.
 */
package com.welterel.areader.android

import android.opengl.GLES10.*
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Date
import javax.microedition.khronos.opengles.GL10
import jp.torrerix.cg.Color
import jp.torrerix.cg.Element
import jp.torrerix.cg.Image
import jp.torrerix.math.Vector3

class Galaxy(image: Image) : Element() {
    private val vertexBuffer: FloatBuffer

    private val colorBuffer: FloatBuffer

    init {
        println("create galaxy")
        val date = Date()
        val vertices = ArrayList<Vector3>()
        val colors = ArrayList<Color>()

        val pixelCount = image.width * image.height

        // cdf_array[i] ~ cdf_array[i + 1] の範囲に pixel index i がある
        var cdfTop = 0L
        var cdfSum = 0L
        val cdfArray = ArrayList<Long>()
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                cdfArray.add(cdfSum)
                // Pixels are four bytes apart, and the first three bytes of each are read as red,
                // green and blue, masked to 0..255.
                val byteIndex = (y * image.width + x) * 4
                val red = image.bytes[byteIndex + 0].toLong().and(0xff)
                val green = image.bytes[byteIndex + 1].toLong().and(0xff)
                val blue = image.bytes[byteIndex + 2].toLong().and(0xff)
                val value = red + green + blue
                // Example: bytes 100, 80 and 40 sum to 220 and add 48400. A sum of 200 or less
                // adds nothing, which leaves that pixel an empty range.
                if (value > 200) {
                    cdfSum += value * value
                }
            }
        }
        // This closing entry ends the last pixel's range, so cdfArray has pixelCount + 1 entries and
        // median + 1 stays in bounds.
        cdfArray.add(cdfSum)
        cdfTop = cdfSum

        for (i in 0 until numberOfStars) {
            // A value uniform in [0, cdfTop) lands in one pixel's range, so brighter pixels are
            // picked more often and empty ranges never are.
            val random = (Math.random() * cdfTop).toLong()

            var lowerIndex = 0
            var upperIndex = pixelCount - 1
            var median: Int = 0
            // The binary search keeps cdfArray[lowerIndex] <= random and stops at the pixel where
            // lower <= random < upper.
            while (lowerIndex <= upperIndex) {
                median = (lowerIndex + upperIndex) / 2
                val lower = cdfArray[median]
                val upper = cdfArray[median + 1]
                if (random < lower) {
                    upperIndex = median
                    continue
                }
                if (random < upper) {
                    break
                }
                lowerIndex = median + 1
            }

            val x = median % image.width
            val y = median / image.width
            val byteIndex = median * 4
            val red = image.bytes[byteIndex + 0]
            val green = image.bytes[byteIndex + 1]
            val blue = image.bytes[byteIndex + 2]
            val alpha = 0xff.toByte()
            val color = Color(red, green, blue, alpha)

            // This jitters the star within its pixel and centres the image on the origin, so vx
            // and vy span about -1..1. For example, x = 0 in a 100-wide image gives vx near -1.
            val posX = (x + Math.random() - 0.5) / image.width - 0.5
            val posY = (y + Math.random() - 0.5) / image.height - 0.5
            val vx = posX * 2.0
            val vy = posY * 2.0

            val r2 = vx * vx + vy * vy
            val r = Math.sqrt(r2)
            // The half-thickness is 0.1 at the centre and falls fast: at r = 0.2 it is 0.1 *
            // exp(-2.4), about 0.009.
            val dh = 0.1 * Math.exp(-r * r * 60)

            var vz: Double
            // A squared-uniform term within ±dh plus a tangent term that can grow very large; any
            // draw with |vz| above dh + 0.1 is rejected and redrawn.
            do {
                vz = Math.pow(Math.random(), 2.0) *
                        dh * (if (Math.random() - 0.5 < 0.0) -1 else 1) +
                        Math.tan(Math.pow(Math.random(), 2.0) * Math.PI) * 0.05 *
                                (if (Math.random() - 0.5 < 0.0) -1 else 1) * 0.1
            } while (Math.abs(vz) > dh + 0.1)

            val vertex = Vector3(vx, vy, vz)
            vertices.add(vertex)

            colors.add(color)
        }

        val vertexArray = vertices.map { listOf(it.x, it.y, it.z) }.flatten().map { it.toFloat() }.toFloatArray()
        // Each float takes four bytes, and native order lets GL read them as written. flip sets
        // the limit to the data and rewinds to the start.
        val bytebuffer = ByteBuffer.allocateDirect(vertexArray.size * 32 / 8)
        bytebuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = bytebuffer.asFloatBuffer()
        vertexBuffer.put(vertexArray)
        (vertexBuffer as Buffer).flip()

        val colorArray = colors.flatMap { it.toGLColor().asList() }.toFloatArray()
        val bytebuffer2 = ByteBuffer.allocateDirect(colorArray.size * 32 / 8)
        bytebuffer2.order(ByteOrder.nativeOrder())
        colorBuffer = bytebuffer2.asFloatBuffer()
        colorBuffer.put(colorArray)
        (colorBuffer as Buffer).flip()

        println("create galaxy end: ${Date().time - date.time}")
    }

    override fun renderInLocalCoords() {
        glEnableClientState(GL10.GL_VERTEX_ARRAY)
        glEnableClientState(GL10.GL_COLOR_ARRAY)

        glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)

        glPointSize(1.0f)
        // The point count is the same numberOfStars used to fill both buffers.
        glDrawArrays(GL10.GL_POINTS, 0, numberOfStars)

        glDisableClientState(GL10.GL_COLOR_ARRAY)
        glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }

    companion object {
        /**
         * The setter is private to the companion, which never assigns it, so the value stays
         * 10000.
         */
        var numberOfStars = 10000
            private set
    }
}
