/*
 * Scatters a fixed number of grey points at random around a ring and draws them as GL points with
 * GLES 1.0 client arrays. All random placement and buffer filling happen once, in the constructor,
 * and every render reuses the same buffers. The companion settings have private setters, so every
 * belt is built from the same count, ring radius and spread.
 */
package com.welterel.areader.android

import android.opengl.GLES10.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import jp.torrerix.cg.Color
import jp.torrerix.cg.Element
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Vector3

class AsteroidBelt : Element() {
    companion object {
        var numberOfAsteroids = 500
            private set
        var radius = 0.5
            private set
        var width = 0.03
            private set
    }

    private var vertices = mutableListOf<Vector3>()
    private var colors = mutableListOf<Color>()

    val vertexBuffer: FloatBuffer
    val colorBuffer: FloatBuffer

    init {
        repeat(numberOfAsteroids) {
            // Uniform in [0, π); it is doubled at the rotation, so the position covers the full
            // circle.
            val angle = Math.random() * Math.PI
            var r: Double
            // Distance from the ring, resampled while it falls beyond twice the belt width
            do {
                // Tan of a uniform angle in [0, π/2) is heavy-tailed and gets very large near π/2.
                // Draws above twice the width (0.06 at the defaults) are rejected and redrawn.
                r = Math.tan(Math.random() * 0.5 * Math.PI) * width * 0.5
            } while (r > 2.0 * width)
            val p = Math.random() * 2.0 * Math.PI
            // Offsets the point by r in a random direction around the ring point (radius, 0, 0).
            val asteroid = Vector3(Math.cos(p) * r + radius, 0.0, Math.sin(p) * r)
            vertices.add(Matrix3x3.getRotation(2.0 * angle, Vector3(0.0, 0.0, 1.0)).multiply(asteroid))
            colors.add(Color(195, 195, 195, 255))
        }

        // Allocates 3 floats per vertex at 4 bytes each in native byte order. The flip resets the
        // position to 0, so GL reads from the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.flatMap{ listOf(it.x, it.y, it.z) }.map{ it.toFloat() }.toFloatArray().size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().also{
                it.put(vertices.flatMap{ listOf(it.x, it.y, it.z) }.map{ it.toFloat() }.toFloatArray())
                it.flip()
            }
        }
        colorBuffer = ByteBuffer.allocateDirect(colors.flatMap{ it.toGLColor().asIterable() }.toFloatArray().size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().also{
                it.put(colors.flatMap{ it.toGLColor().asIterable() }.toFloatArray())
                it.flip()
            }
        }
    }

    override fun renderInLocalCoords() {
        glEnableClientState(GL_VERTEX_ARRAY)
        glEnableClientState(GL_COLOR_ARRAY)
        glVertexPointer(3, GL_FLOAT, 0, vertexBuffer)
        glColorPointer(4, GL_FLOAT, 0, colorBuffer)

        glPointSize(1.0f)
        // The count must match the buffers. It does because numberOfAsteroids cannot change after
        // construction.
        glDrawArrays(GL_POINTS, 0, numberOfAsteroids)

        // Disabling the arrays again keeps these states from carrying over into later draws.
        glDisableClientState(GL_COLOR_ARRAY)
        glDisableClientState(GL_VERTEX_ARRAY)
    }
}
