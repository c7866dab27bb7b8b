/*
 * Draws one coloured line segment between two points with fixed-function OpenGL ES. The
 * constructor applies the standard render setting and packs both positions and both colours into
 * direct, native-order float buffers. renderInLocalCoords binds these buffers as vertex and colour
 * arrays, sets the width and draws.
 */
package com.welterel.areader.android

import android.opengl.GLES10.*
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10
import jp.torrerix.cg.Color
import jp.torrerix.cg.Element
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.math.Vector3

class Line(val vertex1: Vector3, val vertex2: Vector3, val color1: Color, val color2: Color, val lineWidth: Float)
  : Element() {
    val vertexBuffer: FloatBuffer
    val colorBuffer: FloatBuffer

    init {
        setSetting(StandardRenderSetting.createStandardSetting())

        // This gives six floats, x, y, z of vertex1 and then of vertex2, narrowed from double.
        val vertexArray = listOf(this.vertex1, this.vertex2).map { listOf(it.x, it.y, it.z) }.flatten().map { it.toFloat() }.toFloatArray()
        val bytebuffer = ByteBuffer.allocateDirect(vertexArray.size * 32 / 8)
        bytebuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = bytebuffer.asFloatBuffer()
        vertexBuffer.put(vertexArray)
        (vertexBuffer as Buffer).flip()

        // Each colour expands to its GL float components, which glColorPointer reads as four per
        // vertex.
        val colorArray = listOf(this.color1, this.color2).flatMap { it.toGLColor().asIterable() }.toFloatArray()
        val bytebuffer2 = ByteBuffer.allocateDirect(colorArray.size * 32 / 8)
        bytebuffer2.order(ByteOrder.nativeOrder())
        colorBuffer = bytebuffer2.asFloatBuffer()
        colorBuffer.put(colorArray)
        (colorBuffer as Buffer).flip()
    }

    override fun renderInLocalCoords() {
        glEnableClientState(GL10.GL_VERTEX_ARRAY)
        glEnableClientState(GL10.GL_COLOR_ARRAY)

        glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)

        glLineWidth(lineWidth)
        // The two vertices form one GL_LINES segment. Both client states are disabled afterwards
        // so they do not stay enabled for later draws.
        glDrawArrays(GL10.GL_LINES, 0, 2)

        glDisableClientState(GL10.GL_VERTEX_ARRAY)
        glDisableClientState(GL10.GL_COLOR_ARRAY)
    }
}
