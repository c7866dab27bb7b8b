package jp.torrerix.cg;

import android.opengl.GLES10;
import android.os.SystemClock;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for WebMPlayer's natives (the WebM decoder of the native library "torrerix"): reads the
 * stand-in movie file (see ShadowWebM), is prepared at once, and keeps a clock in seconds for play,
 * pause, rewind and seek (the device's clock, SystemClock, as ActualTimePlayer's: under Robolectric
 * it runs as the main looper is idled). Frames are plain opaque grey RGBA, a new one every 1/30 s while
 * playing; the frame at the duration reports the end of playback once.
 */
@Implements(WebMPlayer.class)
public class ShadowWebMPlayer {

	private static final int FRAMES_PER_SECOND = 30;
	private static long lastPointer;

	@RealObject
	private WebMPlayer player;

	private int width;
	private int height;
	private double duration;
	private boolean playing;
	/** Playback position when the clock last stopped or was set. */
	private double position;
	private long startedAt;
	private long lastFrame = -1;

	@Implementation
	protected void create(String path, boolean supportingAlpha) {
		double[] header = ShadowWebM.readHeader(path);
		if (header == null) {
			return;
		}
		width = (int) header[0];
		height = (int) header[1];
		duration = header[2];
		synchronized (ShadowWebMPlayer.class) {
			ReflectionHelpers.setField(player, "pointer", ++lastPointer);
		}
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected boolean isPrepared() {
		return true;
	}

	@Implementation
	protected int nativeGetWidth() {
		return width;
	}

	@Implementation
	protected int nativeGetHeight() {
		return height;
	}

	@Implementation
	protected void nativeSetSupportingAlpha(boolean supportingAlpha) {
	}

	@Implementation
	protected synchronized void nativePlay() {
		if (!playing) {
			playing = true;
			startedAt = SystemClock.elapsedRealtimeNanos();
		}
	}

	@Implementation
	protected synchronized void nativePause() {
		position = currentTime();
		playing = false;
	}

	@Implementation
	protected synchronized void nativeRewind() {
		nativeSeek(0);
	}

	@Implementation
	protected synchronized void nativeSeek(double time) {
		position = Math.max(0, Math.min(duration, time));
		startedAt = SystemClock.elapsedRealtimeNanos();
	}

	@Implementation
	protected synchronized double nativeGetCurrentTime() {
		return currentTime();
	}

	@Implementation
	protected double nativeGetDuration() {
		return duration;
	}

	/** {frame updated, end reached, GL format}, as the native decoder reports them. */
	@Implementation
	protected synchronized int[] synchronizeTextureImage(byte[] imageBuffer) {
		double time = currentTime();
		boolean end = playing && time >= duration;
		if (end) {
			position = duration;
			playing = false;
		}
		long frame = (long) (time * FRAMES_PER_SECOND);
		boolean updated = end || frame != lastFrame;
		if (lastFrame < 0) {
			Arrays.fill(imageBuffer, (byte) 0x80);
			for (int i = 3; i < imageBuffer.length; i += 4) {
				imageBuffer[i] = (byte) 0xff;
			}
		}
		lastFrame = frame;
		return new int[] {updated ? 1 : 0, end ? 1 : 0, GLES10.GL_RGBA};
	}

	private double currentTime() {
		return playing ? Math.min(duration, position + (SystemClock.elapsedRealtimeNanos() - startedAt) / 1e9) : position;
	}
}
