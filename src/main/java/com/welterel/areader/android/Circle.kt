/*
 * Builds a circle of radius 0.5 about the origin in the XY plane from evenly spaced vertices in
 * one colour. It draws them as a closed line loop. Both buffers are filled once in the
 * constructor, so later changes to color are not drawn. lineWidth is read on every render.
 */
package com.welterel.areader.android

import android.opengl.GLES10.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import jp.torrerix.cg.Color
import jp.torrerix.cg.Element
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.math.Vector3
import kotlin.math.cos
import kotlin.math.sin

class Circle(val numberOfVertices: Int, var color: Color, var lineWidth: Double) : Element() {
    val vertices = mutableListOf<Vector3>()

    val vertexBuffer: FloatBuffer
    val colorBuffer: FloatBuffer

    init {
        setSetting(StandardRenderSetting.createStandardSetting())
        repeat(numberOfVertices) {
            // With 4 vertices, t is 0, π/2, π and 3π/2, giving (0.5,0), (0,0.5), (-0.5,0) and
            // (0,-0.5).
            val t = 2.0 * Math.PI * it / numberOfVertices
            vertices.add(Vector3(cos(t) / 2.0, sin(t) / 2.0, 0.0))
        }

        vertexBuffer = ByteBuffer.allocateDirect(vertices.flatMap{ listOf(it.x, it.y, it.z) }.map{ it.toFloat() }.toFloatArray().size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().also{
                it.put(vertices.flatMap{ listOf(it.x, it.y, it.z) }.map{ it.toFloat() }.toFloatArray())
                it.flip()
            }
        }
        // The colour array needs one RGBA entry of 4 floats per vertex, so the single colour is
        // repeated numberOfVertices times.
        colorBuffer = ByteBuffer.allocateDirect(List(numberOfVertices){ color.toGLColor().asIterable() }.flatten().toFloatArray().size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().also{
                it.put(List(numberOfVertices){ color.toGLColor().asIterable() }.flatten().toFloatArray())
                it.flip()
            }
        }
    }

    public override fun renderInLocalCoords() {
        glEnableClientState(GL_VERTEX_ARRAY)
        glEnableClientState(GL_COLOR_ARRAY)
        glVertexPointer(3, GL_FLOAT, 0, vertexBuffer)
        glColorPointer(4, GL_FLOAT, 0, colorBuffer)

        glLineWidth(lineWidth.toFloat())
        // A line loop joins the last vertex back to the first, so the first vertex is not stored
        // twice.
        glDrawArrays(GL_LINE_LOOP, 0, numberOfVertices)

        glDisableClientState(GL_COLOR_ARRAY)
        glDisableClientState(GL_VERTEX_ARRAY)
    }
}
