package jp.torrerix.cg;

import android.graphics.Bitmap;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Copies the player's current frame into the texture on a background timer.
 */
public class QMVTextureAnimator
extends TextureAnimator
{
	private QMVPlayer player;

	private Timer textureSynchronizationTimer;

	public QMVTextureAnimator(SynchronizedTexture texture, QMVPlayer player)
	{
		super(texture, player);
		this.player = player;
		this.startUpdatingTextures();
	}

	@Override
	protected void finalize()
	throws Throwable
	{
		// The timer stops only when this animator is garbage-collected.
		this.stopUpdatingTextures();
		super.finalize();
	}

	private void startUpdatingTextures()
	{
		this.textureSynchronizationTimer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the Timer thread. A null bitmap, from a hidden or unreadable frame,
				// leaves the texture unchanged.
				Bitmap bmp = QMVTextureAnimator.this.player.getFrameImage();

				if (bmp == null)
					return;

				try
				{
					QMVTextureAnimator.this.getTexture().updateImage(new Image(bmp));
				}
				catch (Texture.IllegalImageSizeException e)
				{
					new Error(e);
				}
			}
		};

		// Runs every 33 ms, about 30 updates per second, starting immediately.
		this.textureSynchronizationTimer.scheduleAtFixedRate(task, 0, 33/*ms*/);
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
