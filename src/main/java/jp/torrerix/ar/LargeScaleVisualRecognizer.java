/*
 * Wraps a native large-scale recognizer. Loading the class loads the "torrerix" library. The
 * constructor turns the camera's pixel format into a numeric code and creates native state for
 * that frame size, and finalize tears it down. Databases come either from a local file or from a
 * host and API key, each with a threshold. recognize accepts only frames that match the camera and
 * turns the native rows into Result objects.
 */
package jp.torrerix.ar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torrerix.util.LibraryLoader;

public class LargeScaleVisualRecognizer {


	static {
		LibraryLoader.loadLibrary("torrerix");
	}


	private long pointer;
	private long targetPointer;


	private CameraProperty cameraProperty;


	public LargeScaleVisualRecognizer(final CameraProperty cameraProperty) {
		this.cameraProperty = cameraProperty;

		int pixelFormat;

		// YUV420 shares the code of LUMINANCE, and any format not listed, such as ALPHA or
		// LUMINANCE_ALPHA, falls to 255. RectEngine holds the same table, so keep the two in step.
		switch (cameraProperty.getFormat()) {
			case YUV420:
			case LUMINANCE: pixelFormat = 1; break;
			case BGRA: pixelFormat = 4; break;
			case RGB: pixelFormat = 3; break;
			case RGBA: pixelFormat = 20; break;
			case YUV422: pixelFormat = 2; break;
			default: pixelFormat = 255; break;
		}

		create(cameraProperty.getWidth(), cameraProperty.getHeight(), pixelFormat);
	}

	@Override
	protected void finalize() throws Throwable {
		// Exceptions from destroy are swallowed so that super.finalize still runs.
		try {
			destroy();
		} catch (Exception ex) {
			// Do nothing.
		}
		super.finalize();
	}


	public CameraProperty getCameraProperty() {
		return cameraProperty;
	}


	public double getGaussianSize() {
		throw new RuntimeException("It has not been implemented yet.");
	}
	public native double getDetectionRate();
	public native double getDatabaseConnectionWaitTime(Database database);
	public native boolean isDatabaseConnected(Database database);

	public native void setGaussianSize(double gaussianSize);
	public native void setDetectionRate(double detectionRate);
	public native void resetDatabaseConnectionWaitTime(Database database);


	private native void create(int width, int height, int pixelFormat);
	private native void destroy();
	private native boolean addDatabase(Database database, String filepath, String host, String token, float threshold);


	/**
	 * Only one source goes to the native side. A file-backed database passes its absolute path
	 * with a null host and token; otherwise the host and API key go with a null path. The current
	 * threshold goes with either, and a false return becomes UnsupportedOperationException.
	 */
	public void addDatabase(final Database database) {
		File file = database.file;
		if (file != null) {
			if (!addDatabase(database, file.getAbsolutePath(), null, null, database.getThreshold())) {
				throw new UnsupportedOperationException("Failed to add a database to the large-scale visual recognizer.");
			}
		} else {
			if (!addDatabase(database, null, database.getHost(), database.getAPIKey(), database.getThreshold())) {
				throw new UnsupportedOperationException("Failed to add a database to the large-scale visual recognizer.");
			}
		}
	}


	/**
	 * The public constructors allow either a file or a host with an API key, and the threshold
	 * starts at 0.
	 */
	public static class Database {
		private File file;
		private String host;
		private String apiKey;
		private float threshold;

		private long pointer;

		public Database(final File file) {
			this(file, null, null);
		}

		public Database(final String host, final String apiKey) {
			this(null, host, apiKey);
		}

		private Database(final File file, final String host, final String apiKey) {
			this.file = file;
			this.host = host;
			this.apiKey = apiKey;
			this.threshold = 0.f;
		}

		@Override
		protected void finalize() throws Throwable {
			destroy();
			super.finalize();
		}

		public String getHost() {
			return host;
		}
		public String getAPIKey() {
			return apiKey;
		}

		public float getThreshold() {
			return threshold;
		}
		/**
		 * The value is stored for addDatabase to read and is also pushed through
		 * nativeSetThreshold, so the two copies stay equal.
		 */
		public void setThreshold(float threshold) {
			this.threshold = threshold;
			this.nativeSetThreshold(threshold);
		}

		private native void destroy();
		private native void nativeSetThreshold(float threshold);
	}


	public List<Result> recognize(final Image image) {
		// A null frame, or one whose width, height or format differs from the camera's, yields an
		// immutable empty list and never reaches native code.
		if (image == null || image.getWidth() != cameraProperty.getWidth() || image.getHeight() != cameraProperty.getHeight() || image.getFormat() != cameraProperty.getFormat()) {
			return Collections.emptyList();
		}

		List<Result> results = new ArrayList<Result>();
		Object[][] nativeResults = recognize(image.getBytes());
		// Each native row holds an Integer id, a Double confidence and a String tag at indices 0
		// to 2. The casts throw if a row carries other types, and unboxing throws if either number
		// is null.
		for (Object[] result : nativeResults) {
			int targetId = (Integer)result[0];
			double confidence = (Double)result[1];
			String tag = (String)result[2];
			results.add(new Result(targetId, confidence, tag));
		}
		return Collections.unmodifiableList(results);
	}
	private native Object[][] recognize(byte[] bytes);


	public static class Result {
		private int targetId;
		private double confidence;
		private String tag;

		public Result(final int targetId, final double confidence, final String tag) {
			this.targetId = targetId;
			this.confidence = confidence;
			this.tag = tag;
		}

		public int getTargetId() {
			return targetId;
		}
		public double getConfidence() {
			return confidence;
		}
		public String getTag() {
			return tag;
		}
	}


}
