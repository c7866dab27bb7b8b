package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * Something drawable with its own transformation and an optional render setting. render applies
 * the setting, multiplies the element's transformation onto the GL modelview matrix, draws in
 * local coordinates and then restores both.
 */
public abstract class Element
extends ConcreteTransformation
{
	private RenderSetting setting;

	public RenderSetting getSetting()
	{
		return this.setting;
	}

	public void setSetting(RenderSetting setting)
	{
		this.setting = setting;
	}

	protected abstract void renderInLocalCoords();

	public void render()
	{
		RenderSetting setting = this.setting;
		if (setting != null)
			setting.apply();

		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glPushMatrix();
		{
			GLES10.glMultMatrixf(GLUtils.toGLMatrix(this.getAnimatedTransformation()), 0);
			this.renderInLocalCoords();
		}
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glPopMatrix();

		if (setting != null)
			setting.clear();
	}

	/**
	 * Animation hooks for subclasses. Elements do not animate here: isAnimating stays false, so
	 * willAnimate is never needed before it.
	 */
	protected void willAnimate()
	{
	}

	protected void registerInAnimation()
	{
	}

	protected boolean isAnimating()
	{
		return false;
	}

	protected double getAnimationRate()
	{
		return 1.0;
	}
}
