package jp.torrerix.cg;

import android.opengl.GLES10;

import jp.torrerix.math.Vector4;

/**
 * Sets the parameters of one GL light when rendered. The position is given in the element's local
 * coordinates (w = 0 makes it a direction). The light itself must be enabled by the caller.
 * Defaults are those of GL_LIGHT0.
 */
public class Light
extends Element
{
	private int lightId;

	private Color ambient;

	private Color diffuse;

	private Color specular;

	private Vector4 position;

	/**
	 * @param lightId GL_LIGHT0 + i
	 */
	public Light(int lightId)
	{
		this.lightId = lightId;
		this.ambient = new Color(0, 0, 0, 255);
		this.diffuse = new Color(255, 255, 255, 255);
		this.specular = new Color(255, 255, 255, 255);
		this.position = new Vector4(0, 0, 1, 0);
	}

	public Color getAmbient()
	{
		return this.ambient;
	}

	public void setAmbient(Color ambient)
	{
		this.ambient = ambient;
	}

	public Color getDiffuse()
	{
		return this.diffuse;
	}

	public void setDiffuse(Color diffuse)
	{
		this.diffuse = diffuse;
	}

	public Color getSpecular()
	{
		return this.specular;
	}

	public void setSpecular(Color specular)
	{
		this.specular = specular;
	}

	public Vector4 getPosition()
	{
		return this.position;
	}

	public void setPosition(Vector4 position)
	{
		this.position = position;
	}

	@Override
	protected void renderInLocalCoords()
	{
		GLES10.glLightfv(this.lightId, GLES10.GL_AMBIENT, this.ambient.toGLColor(), 0);
		GLUtils.checkError("glLightfv/ambient");
		GLES10.glLightfv(this.lightId, GLES10.GL_DIFFUSE, this.diffuse.toGLColor(), 0);
		GLUtils.checkError("glLightfv/diffuse");
		GLES10.glLightfv(this.lightId, GLES10.GL_SPECULAR, this.specular.toGLColor(), 0);
		GLUtils.checkError("glLightfv/specular");
		float[] position = {
			(float)this.position.x, (float)this.position.y, (float)this.position.z, (float)this.position.w
		};
		GLES10.glLightfv(this.lightId, GLES10.GL_POSITION, position, 0);
		GLUtils.checkError("glLightfv/position");
	}
}
