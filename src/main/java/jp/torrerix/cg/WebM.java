/*
 * Opens a WebM file through the native library and exposes its width, height and duration. The
 * constructor throws IllegalArgumentException when native initialize returns false. The factories
 * build a WebMPlayer on the same path, and optionally a WebMTextureAnimator that wires a
 * synchronized texture to that player.
 */
package jp.torrerix.cg;

import java.io.File;

import jp.torrerix.util.LibraryLoader;

public class WebM {

	static {
		LibraryLoader.loadLibrary("torrerix");
	}

	private String path;
	private int width;
	private int height;
	private double duration;

	public WebM(File file) {
		this(file.getAbsolutePath());
	}

	public WebM(String path) {
		this.path = path;
		if (!initialize()) {
			throw new IllegalArgumentException("Cannot parse as WebM: " + path);
		}
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public double getDuration() {
		return this.duration;
	}

	private WebMPlayer privateCreatePlayer(boolean supportingAlpha) {
		return new WebMPlayer(this.path, supportingAlpha);
	}

	public WebMPlayer createPlayer() {
		return createPlayer(false);
	}

	public WebMPlayer createPlayer(boolean supportingAlpha) {
		return privateCreatePlayer(supportingAlpha);
	}

	public WebMTextureAnimator createTextureAnimator() {
		return createTextureAnimator(false);
	}

	public WebMTextureAnimator createTextureAnimator(boolean supportingAlpha) {
		// The texture starts with an image of the video's size filled with Color(0, 0, 0, 255), so
		// it has content before the first decoded frame arrives.
		return new WebMTextureAnimator(new SynchronizedTexture(new Texture(new Image(getWidth(), getHeight(), new Color(0, 0, 0, 255)))), createPlayer(supportingAlpha));
	}

	private native boolean initialize();

}
