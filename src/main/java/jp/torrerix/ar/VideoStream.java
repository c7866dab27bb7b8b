package jp.torrerix.ar;

/**
 * A source of camera frames. The delegate is told when streaming starts and stops, supplies the
 * buffer each frame is written into, and receives the frame once it is read.
 */
public abstract class VideoStream {
	/**
	 * Read on the thread that delivers frames, so it is volatile.
	 */
	private volatile Delegate delegate;

	public Delegate getDelegate() {
		return this.delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public abstract CameraProperty getCameraProperty();

	public abstract boolean isStreaming();

	public abstract void start();

	public abstract void stop();

	public static interface Delegate {
		void willStartStreaming(VideoStream sender);

		void didStartStreaming(VideoStream sender);

		void willStopStreaming(VideoStream sender);

		void didStopStreaming(VideoStream sender);

		void didReadImage(VideoStream sender, Image image);

		/**
		 * Returns the image the next frame is written into, or null to skip the frame.
		 */
		Image getBufferedImageForVideoStream(VideoStream sender, int width, int height, PixelFormat format);
	}
}
