package jp.torrerix.ar;

/**
 * Detects the device rotation and reports each new one to its delegate.
 */
public interface RotationDetector {
	Delegate getDelegate();

	void setDelegate(Delegate delegate);

	boolean isDetecting();

	Rotation getLatestRotation();

	/**
	 * @return false if detection was already running or could not start
	 */
	boolean start();

	/**
	 * @return false if detection was not running
	 */
	boolean stop();

	public static interface Delegate {
		void didDetectRotation(Rotation rotation);
	}
}
