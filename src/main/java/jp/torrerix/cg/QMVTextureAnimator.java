/*
 * Keeps a texture showing the current frame of a movie player. A timer started in the constructor
 * decodes the player's current frame about every 33 ms, on the timer's own thread, and loads it
 * into the texture; finalize cancels the timer.
 */
package jp.torrerix.cg;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class QMVTextureAnimator
extends TextureAnimator
{
	private QMVPlayer player;

	private Timer textureSynchronizationTimer;

	public QMVTextureAnimator(SynchronizedTexture texture, QMVPlayer player)
	{
		super(texture, player);
		this.player = player;
		this.textureSynchronizationTimer = startUpdatingTextures(texture, player);
	}

	@Override
	protected void finalize()
	throws Throwable
	{
		this.stopUpdatingTextures();
		super.finalize();
	}

	/**
	 * Static, so the task holds the texture and the player but not the animator: a dropped
	 * animator is collected, and its finalize stops the timer.
	 */
	private static Timer startUpdatingTextures(final Texture texture, final QMVPlayer player)
	{
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// No frame is returned outside the movie when the visibility flags are off, and
				// the texture then keeps its last image.
				Bitmap bmp = player.getFrameImage();

				if (bmp == null)
					return;

				try
				{
					texture.updateImage(new Image(bmp));
				}
				catch (Texture.IllegalImageSizeException e)
				{
					Log.i(QMV.class.getName(), "Failed to update the texture image.", e);
				}
			}
		};

		timer.scheduleAtFixedRate(task, 0, 33/*ms*/);
		return timer;
	}

	private void stopUpdatingTextures()
	{
		if (this.textureSynchronizationTimer != null)
		{
			this.textureSynchronizationTimer.cancel();
			this.textureSynchronizationTimer = null;
		}
	}
}
