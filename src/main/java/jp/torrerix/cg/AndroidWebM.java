/*
 * Probes a video file with a temporary Android MediaPlayer to read its size and duration, then
 * releases that player. The factory methods build players and texture animators that reopen the
 * same stored path, and each call creates a new player.
 */
package jp.torrerix.cg;

import java.io.File;
import java.io.IOException;

public class AndroidWebM {
	private String path;
	private int width;
	private int height;
	private double duration;
	
	public AndroidWebM(File aFile) {
		this(aFile.getAbsolutePath());
	}

	public AndroidWebM(String aPath) {
		path = aPath;
		
		android.media.MediaPlayer player = new android.media.MediaPlayer(); // 覗いてみる
		try {
			player.setDataSource(aPath);
			player.prepare();
		}
		catch (IOException e) {
			// A file that cannot be loaded surfaces as IllegalArgumentException from the
			// constructor, after the temporary player is released.
			player.release();
			throw new IllegalArgumentException("failed to load movie", e);
		}
		width = player.getVideoWidth();
		height = player.getVideoHeight();
		// MediaPlayer reports duration in milliseconds, so 2500 becomes 2.5 seconds.
		duration = player.getDuration() / 1000.0;
		player.release();
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public double getDuration() {
		return duration;
	}
	
	private AndroidWebMPlayer privateCreatePlayer(boolean supportingAlpha) {
		return new AndroidWebMPlayer(path, supportingAlpha);
	}
	
	public AndroidWebMPlayer createPlayer() {
		return createPlayer(false);
	}

	public AndroidWebMPlayer createPlayer(boolean supportingAlpha) {
		return privateCreatePlayer(supportingAlpha);
	}
	
	public AndroidWebMTextureAnimator createTextureAnimator() {
		return createTextureAnimator(false);
	}
	
	public AndroidWebMTextureAnimator createTextureAnimator(boolean supportingAlpha) {
		// Starts from a texture of the video's size filled with color (0,0,0,255), wraps it in a
		// SynchronizedTexture, and pairs it with a new player that uses the given supportingAlpha.
		return new AndroidWebMTextureAnimator(
			new SynchronizedTexture(
				new Texture(
					new Image(
						getWidth(), getHeight(), new Color(0, 0, 0, 255)
					)
				)
			),
			createPlayer(supportingAlpha)
		);
	}
}
