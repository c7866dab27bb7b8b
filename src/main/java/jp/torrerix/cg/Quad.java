/*
 * Builds a one-by-one square centred on the origin in the XY plane, white by default and
 * optionally textured.
 */
package jp.torrerix.cg;

import java.util.Iterator;

import jp.torrerix.math.Vector3;

public class Quad
extends Surface
{
	public Quad()
	{
		this(new Color(0xff, 0xff, 0xff, 0xff));
	}

	public Quad(Color baseColor)
	{
		this(baseColor, null);
	}

	public Quad(Texture texture)
	{
		this(new Color(0xff, 0xff, 0xff, 0xff), texture);
	}

	public Quad(Color baseColor, Texture texture)
	{
		super(1, 1, baseColor, texture);

		// The 1 by 1 surface grid yields four vertices, set in rows: bottom-left, bottom-right,
		// then top-left, top-right.
		Iterator<Vector3> vertexIterator = super.getVertices().iterator();

		Vector3 v0 = vertexIterator.next();
		v0.x = -0.5f;
		v0.y = -0.5f;
		v0.z = 0;

		Vector3 v1 = vertexIterator.next();
		v1.x = 0.5f;
		v1.y = -0.5f;
		v1.z = 0;

		Vector3 v2 = vertexIterator.next();
		v2.x = -0.5f;
		v2.y = 0.5f;
		v2.z = 0;

		Vector3 v3 = vertexIterator.next();
		v3.x = 0.5f;
		v3.y = 0.5f;
		v3.z = 0;
	}
}
