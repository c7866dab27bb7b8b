/*
 * Pairs an element with the node it belongs to, so units can be sorted by node priority and drawn
 * under that node's world matrix.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

import java.nio.FloatBuffer;

public class RenderUnit
{
	private Element element;

	private Node node;

	public RenderUnit(Element element, Node node)
	{
		this.element = element;
		this.node = node;
	}

	public Element getElement()
	{
		return this.element;
	}

	public Node getNode()
	{
		return this.node;
	}

	public void render()
	{
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		// Pushing and popping leave the model-view stack as it was for the next unit.
		GLES10.glPushMatrix();
		{
			GLES10.glMultMatrixf(FloatBuffer.wrap(GLUtils.toGLMatrix(this.node.getTransformationToWorld())));
			this.element.render();
		}
		GLES10.glPopMatrix();
	}
}
