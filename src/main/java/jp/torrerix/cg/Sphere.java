/*
 * Builds a sphere of diameter 1 centred on the origin by placing a latitude and longitude grid of
 * surface vertices, with each normal set to its vertex position so it points away from the centre.
 */
package jp.torrerix.cg;

import java.util.Iterator;

import jp.torrerix.math.Vector3;

public class Sphere
extends Surface
{
	public Sphere(int slices, int stacks, Color baseColor)
	{
		this(slices, stacks, baseColor, null);
	}

	public Sphere(int slices, int stacks, Texture texture)
	{
		this(slices, stacks, new Color(0xff, 0xff, 0xff, 0xff), texture);
	}

	public Sphere(int slices, int stacks, Color baseColor, Texture texture)
	{
		super(slices, stacks, baseColor, texture);

		Iterator<Vector3> vertexIterator = super.getVertices().iterator();
		Iterator<Vector3> normalIterator = super.getNormals().iterator();

		for (int i = 0; i <= stacks; i++)
		{
			// Latitude runs from -π/2 at i = 0 to π/2 at i = stacks; with stacks 2, i = 1 is the
			// equator.
			double stackPos = i / (double)stacks - 0.5;
			double sinLatitude = Math.sin(stackPos * Math.PI);
			double cosLatitude = Math.cos(stackPos * Math.PI);

			for (int j = 0; j <= slices; j++)
			{
				Vector3 vertex = vertexIterator.next();
				Vector3 normal = normalIterator.next();

				// Example: with slices 4, j = 1 at the equator gives vertex (0, 0.5, 0); j =
				// slices repeats the point of j = 0, closing the seam.
				double slicePos = j / (double)slices * Math.PI * 2.0;
				normal.x = vertex.x = Math.cos(slicePos) * cosLatitude / 2;
				normal.y = vertex.y = Math.sin(slicePos) * cosLatitude / 2;
				normal.z = vertex.z = sinLatitude / 2;
			}
		}

		this.refreshBuffers();
	}
}
