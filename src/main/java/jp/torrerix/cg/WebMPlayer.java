/*
 * Plays a WebM file through native code and feeds decoded frames to registered textures. The
 * constructor creates the native player and blocks until it reports prepared. It then starts a
 * timer that copies the latest frame into a reused buffer and passes it to each texture's
 * updateImage. When native code reports a pause, the timer clears the playing state and, on the
 * main looper, either finishes or seeks to zero and plays again, according to numberOfLoops.
 * releaseLock serialises native calls against destroy, loopLock guards the loop count, and the
 * textures list is its own lock.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.util.LibraryLoader;

public class WebMPlayer extends AbstractPlayer {

	static {
		LibraryLoader.loadLibrary("torrerix");
	}

	/**
	 * The timer stops working when this is 0, and release sets it to 0.
	 */
	private long pointer;
	private Timer timer;
	private Timer textureSynchronizationTimer;
	private boolean released;
	private boolean supportingAlpha;
	private Object loopLock;
	private Object releaseLock;
	/**
	 * 0 finishes at the next pause, a positive count is decremented on each restart, and a
	 * negative count loops without end because it is never decremented.
	 */
	private int numberOfLoops;
	private List<Texture> textures;
	private byte[] bytes;
	private Image textureImage;
	private byte[] textureImageBuffer;
	/**
	 * Set when the texture list changes, so the next tick pushes a frame even if native code
	 * reports no new image.
	 */
	private boolean texturesUpdated;

	public WebMPlayer(File file) {
		this(file.getAbsolutePath());
	}

	public WebMPlayer(String path) {
		this(path, false);
	}

	WebMPlayer(String path, boolean supportingAlpha) {
		create(path, supportingAlpha);
		textures = new ArrayList<Texture>();
		loopLock = new Object();
		releaseLock = new Object();
		// Blocks the constructing thread, polling every 100 ms. An interrupt surfaces as a
		// RuntimeException.
		while (!isPrepared()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		startTextureSynchronization();
	}

	@Override
	protected void finalize() throws Throwable {
		// Stopping first is harmless because release stops the timer again and returns early if it
		// already ran.
		stopTextureSynchronization();
		release();
		super.finalize();
	}

	public void release() {
		// Every native call is made under releaseLock, and after release the accessors return
		// defaults instead of touching destroyed native state. The texture timer stops too, so it
		// no longer keeps the player reachable. Calling release again does nothing.
		synchronized (releaseLock) {
			if (released) {
				return;
			}

			released = true;
			stopTextureSynchronization();
			destroy();
			pointer = 0;
		}
	}

	private void startTextureSynchronization() {
		textureSynchronizationTimer = new Timer();
		// Runs first immediately and then at a fixed rate of 33 ms, about 30 ticks per second.
		textureSynchronizationTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (releaseLock) {
					if (pointer == 0) {
						return;
					}

					int width = getWidth();
					int height = getHeight();

					// Allocated on the first tick and again whenever the size changes, at 4 bytes
					// per pixel, e.g. 640x360 gives 921,600 bytes.
					if (textureImageBuffer == null || textureImageBuffer.length != width * height * 4) {
						textureImageBuffer = new byte[width * height * 4];
					}

					// The native call fills the buffer and returns a new-frame flag, a paused flag
					// and the pixel format, at indices 0 to 2.
					int[] imageInfo = synchronizeTextureImage(textureImageBuffer);
					// A tick with neither a new frame nor a list change does nothing. A list
					// change is consumed here and forces one push.
					if (!texturesUpdated) {
						boolean imageUpdated = imageInfo[0] != 0;
						if (!imageUpdated) {
							return;
						}
					} else {
						texturesUpdated = false;
					}

					boolean paused = imageInfo[1] != 0;
					int format = imageInfo[2];

					// A new Image is built only when size or format changes. Otherwise the same
					// Image object, wrapping the same buffer, is passed again.
					if (textureImage == null || textureImage.getWidth() != width || textureImage.getHeight() != height || textureImage.getFormat() != format) {
						textureImage = new Image(width, height, format, GLES10.GL_UNSIGNED_BYTE, textureImageBuffer);
					}

					synchronized (textures) {
						for (Texture texture : textures) {
							try {
								texture.updateImage(textureImage);
							} catch (Texture.IllegalImageSizeException e) {
								// A size mismatch is only logged, and the remaining textures are
								// still updated.
								Log.i(WebM.class.getName(), "Failed to update the texture image.", e);
							}
						}
					}

					if (paused) {
						synchronized (getPlayLock()) {
							setPlaying(false);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									synchronized (loopLock) {
										// Example: with numberOfLoops 2, the first two pauses
										// decrement it to 1 and then 0 and restart from time 0.
										// The third pause finishes.
										if (numberOfLoops == 0) {
											didFinishPlaying();
										} else {
											if (numberOfLoops > 0) {
												--numberOfLoops;
											}
											setCurrentTime(0);
											didLoop();
											play();
										}
									}
								}
							});
						}
					}
				}
			}
		}, 0, 33);
	}

	private void stopTextureSynchronization() {
		if (textureSynchronizationTimer != null) {
			textureSynchronizationTimer.cancel();
			textureSynchronizationTimer = null;
		}
	}

	private native void create(String path, boolean supportingAlpha);
	private native void destroy();

	int getWidth() {
		synchronized (releaseLock) {
			if (released) {
				return 0;
			}

			return nativeGetWidth();
		}
	}

	native int nativeGetWidth();

	int getHeight() {
		synchronized (releaseLock) {
			if (released) {
				return 0;
			}

			return nativeGetHeight();
		}
	}

	native int nativeGetHeight();

	boolean isSupportingAlpha() {
		return supportingAlpha;
	}

	/**
	 * The field is stored even after release, but the native side is only told while the player is
	 * alive.
	 */
	void setSupportingAlpha(boolean supportingAlpha) {
		this.supportingAlpha = supportingAlpha;
		synchronized (releaseLock) {
			if (released) {
				return;
			}

			nativeSetSupportingAlpha(supportingAlpha);
		}
	}

	native void nativeSetSupportingAlpha(boolean supportingAlpha);

	@Override
	public int getNumberOfLoops() {
		return numberOfLoops;
	}

	@Override
	public void setNumberOfLoops(int numberOfLoops) {
		synchronized (loopLock) {
			this.numberOfLoops = numberOfLoops;
		}
	}

	private native boolean isPrepared();

	@Override
	public void play2() {
		synchronized (releaseLock) {
			if (released) {
				return;
			}

			nativePlay();
		}
	}

	private native void nativePlay();

	@Override
	public void pause2() {
		synchronized (releaseLock) {
			if (released) {
				return;
			}

			nativePause();
		}
	}

	private native void nativePause();

	@Override
	public void rewind() {
		// Rewinds under the play lock. If the player is flagged as playing, it calls nativePlay
		// again, rechecking release because releaseLock was let go between the two blocks.
		synchronized (getPlayLock()) {
			synchronized (releaseLock) {
				if (!released) {
					nativeRewind();
				}
			}

			if (isPlaying()) {
				synchronized (releaseLock) {
					if (released) {
						return;
					}

					nativePlay();
				}
			}
		}
	}

	private native void nativeRewind();

	@Override
	public double getDuration() {
		synchronized (releaseLock) {
			if (released) {
				// After release the duration reads NaN, while the current time reads 0.
				return Double.NaN;
			}

			return nativeGetDuration();
		}
	}

	private native double nativeGetDuration();

	@Override
	public double getCurrentTime() {
		return privateGetCurrentTime();
	}

	private double privateGetCurrentTime() {
		synchronized (releaseLock) {
			if (released) {
				return 0;
			}

			return nativeGetCurrentTime();
		}
	}

	private native double nativeGetCurrentTime();

	@Override
	public void setCurrentTime(double time) {
		synchronized (releaseLock) {
			if (released) {
				return;
			}

			nativeSeek(time);
		}
	}

	private native void nativeSeek(double time);

	/**
	 * Raising texturesUpdated makes the next tick push the current frame to the new texture.
	 */
	void addTexture(Texture texture) {
		synchronized (textures) {
			textures.add(texture);
			texturesUpdated = true;
		}
	}

	void removeTexture(Texture texture) {
		synchronized (textures) {
			textures.remove(texture);
			texturesUpdated = true;
		}
	}

	private native int[] synchronizeTextureImage(byte[] imageBuffer);

}
