/*
 * Estimates a camera pose by combining the rotation from a SensorRotationDetector, created with
 * north fixed along Y, with the device's latitude and longitude from the GPS and network location
 * providers. start() builds the detector and registers one location listener with both providers.
 * Each rotation event or location fix calls the delegate with getLatestPose(). That method needs
 * both a rotation and a fix, takes the first fix as the origin when none was given, and turns the
 * fix into metres east and north of the origin. One lock guards the location, the origin and the
 * start/stop state.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * センサの向きを推定する Pose の推定器。
 */
public class SensorPoseEstimator implements PoseEstimator
{
	// 地球の半径 (m)。
	private static final double QARSensorPoseEstimatorEarthRadius = 6378137;
	
	/**
	 * 緯度経度の表現。
	 */
	static public class Location {
		private double latitude, longitude;
		/**
		 * @param latitude	緯度 (deg)
		 * @param longitude	経度 (deg)
		 */
		public Location(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
		/**
		 * @return 緯度 (deg)
		 */
		public double getLatitude() {
			return latitude;
		}
		/**
		 * @return 経度 (deg)
		 */
		public double getLongitude() {
			return longitude;
		}
	}
	
	/**
	 * Guards latestLocation, origin, rotationDetector and the start/stop transitions. Java
	 * monitors are reentrant, so getLatestPose() can be called from listeners that already hold
	 * it.
	 */
	final private Object lock = new Object();
	
	final private Context context;
	private LocationManager locationManager;
	private LocationListener locationListener;
	final private CameraProperty cameraProperty;

	private PoseEstimator.Delegate delegate;
	
	private boolean estimating;
	private RotationDetector rotationDetector;
	
	/**
	 * Most recent fix from either provider. It is null before the first fix and again after
	 * stop().
	 */
	private Location latestLocation;
	/**
	 * Reference point for planar positions. When it is null, getLatestPose() stores the first fix
	 * it sees here, and the origin is kept across stop() and start().
	 */
	private Location origin;
	
	private Matrix3x3 accelerometerCorrectionMatrix;
	private Matrix3x3 magneticFieldSensorCorrectionMatrix;
	private Matrix3x3 gyroscopeCorrectionMatrix;
	
	/**
	 * @param context 実行コンテキスト。
	 * @param cameraProperty カメラパラメータ。
	 */
	public SensorPoseEstimator(Context context, CameraProperty cameraProperty) {
		this(context, cameraProperty, null);
	}
	/**
	 * 指定した緯度・経度を原点として、センサの向きを推定する Pose の推定器を初期化します。
	 * @param context 実行コンテキスト。
	 * @param cameraProperty カメラパラメータ。
	 * @param origin 原点の緯度・経度。
	 *    いずれもあらかじめ特定値に対して較正されており、時間の経過に伴う変化はないものとみなされます。
	 *    指定しない場合は GPS から値が得られた時点のものが用いられます。 
	 */
	public SensorPoseEstimator(Context context, CameraProperty cameraProperty, Location origin) {
		this(context, cameraProperty, origin, null, null, null);
	}
	/**
	 * センサの向きを推定する Pose の推定器を初期化します。
	 * @param context 実行コンテキスト。
	 * @param cameraProperty カメラパラメータ。
	 * @param origin 原点の緯度・経度。
	 *    いずれもあらかじめ特定値に対して較正されており、時間の経過に伴う変化はないものとみなされます。
	 *    指定しない場合は GPS から値が得られた時点のものが用いられます。 
	 */
	public SensorPoseEstimator(
		Context context, CameraProperty cameraProperty, Location origin,
		Matrix3x3 accelerometerCorrectionMatrix, Matrix3x3 magneticFieldSensorCorrectionMatrix, Matrix3x3 gyroscopeCorrectionMatrix
	) {
		this.context = context;
		this.cameraProperty = cameraProperty;
		this.origin = origin;
		this.accelerometerCorrectionMatrix = accelerometerCorrectionMatrix;
		this.magneticFieldSensorCorrectionMatrix = magneticFieldSensorCorrectionMatrix;
		this.gyroscopeCorrectionMatrix = gyroscopeCorrectionMatrix;
	}
	
	/**
	 * @see PoseEstimator#getDelegate()
	 */
	public Delegate getDelegate() {
		return delegate;
	}
	/**
	 * @see PoseEstimator#setDelegate(Delegate)
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * @see PoseEstimator#isEstimating()
	 */
	public boolean isEstimating() {
		return estimating;
	}
	
	/**
	 * @see PoseEstimator#getLatestPose()
	 */
	public Pose getLatestPose() {
		synchronized (lock) {
			// Null until start() has made the detector.
			Rotation latestRotation = rotationDetector == null ? null : rotationDetector.getLatestRotation();
			if (latestRotation == null) return null;
			if (latestLocation == null) return null;
			
			if (origin == null) {
				// Using the first fix as the origin makes the translation of the first pose zero.
				origin = latestLocation;
			}
			
			Matrix4x4 sensorCoordsToWorldCoords = Matrix4x4.getTransformation3(latestRotation.getMatrix3x3(), new Vector3());
			// Composes the rotation with a translation by the negated planar position, so the
			// device's position maps to the coordinate origin. z is always 0, so altitude plays no
			// part.
			Matrix4x4 worldCoordsToSensorCoords = sensorCoordsToWorldCoords.multiply(Matrix4x4.getTranslation3(getPositionOfLocation(latestLocation).negate()));
			return new Pose(worldCoordsToSensorCoords);
		}
	}
	
	/**
	 * @see PoseEstimator#start()
	 */
	public boolean start() {
		synchronized (lock) {
			if (estimating) return false;
			
			rotationDetector = new SensorRotationDetector(
				context, cameraProperty, true,
				accelerometerCorrectionMatrix, magneticFieldSensorCorrectionMatrix, gyroscopeCorrectionMatrix
			);
			rotationDetector.setDelegate(new RotationDetector.Delegate() {
				public void didDetectRotation(Rotation rotation) {
					// getLatestPose() returns null until a location fix has arrived, and that null
					// is passed to the delegate.
					if (delegate != null) delegate.didEstimatePose(SensorPoseEstimator.this, getLatestPose());
				}
			});
			// If the detector fails to start, estimating stays false and no location listener is
			// registered.
			if (!rotationDetector.start()) return false;
			
			estimating = true;
			
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
			
			locationListener = new LocationListener() {
				public void onLocationChanged(final android.location.Location location) {
					synchronized (lock) {
						latestLocation = new Location(location.getLatitude(), location.getLongitude());
						// Runs while holding lock, and getLatestPose() re-enters the same monitor.
						if (delegate != null) delegate.didEstimatePose(SensorPoseEstimator.this, getLatestPose());
					}
				}
				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			
			// A minimum time and distance of zero request every update. Both providers feed the
			// same listener, so latestLocation holds whichever fix came last.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			
			return true;
		}
	}
	
	/**
	 * @see PoseEstimator#stop()
	 */
	public boolean stop() {
		synchronized (lock) {
			if (!estimating) return false;
			
			estimating = false;
			
			// Removed from both providers, so no fix arrives after stop.
			locationManager.removeUpdates(locationListener);
			locationManager = null;
			locationListener = null;
			// Clearing the fix makes getLatestPose() return null after a restart until a new fix
			// arrives. The origin is kept.
			latestLocation = null;
			
			rotationDetector.stop();
			
			return true;
		}
	}
	
	/**
	 * 緯度経度を平面での位置へ変換します。
	 * @param location 平面での位置に変換する
	 * @return 緯度・経度の原点からの距離(m)
	 */
	public Vector3 getPositionOfLocation(Location location) {
		synchronized (lock) {
			// Returns null when there is no origin. getLatestPose() sets the origin before calling
			// this, so it never gets null from here.
			if (origin == null) return null;
			
			// Equirectangular approximation: degree differences are converted to radians and
			// scaled by the earth radius, and east distances are shrunk by the cosine of the
			// origin latitude. Example: 0.001° of longitude gives 6378137 × 0.001 × π / 180 ≈
			// 111.3 m at latitude 0, and about 55.7 m at latitude 60. 0.001° of latitude gives y ≈
			// 111.3 m.
			double x = Math.cos(origin.getLatitude() / 180 * Math.PI) * QARSensorPoseEstimatorEarthRadius * (location.getLongitude() - origin.getLongitude()) / 180 * Math.PI;
			double y = QARSensorPoseEstimatorEarthRadius * (location.getLatitude() - origin.getLatitude()) / 180 * Math.PI;
			return new Vector3(x, y, 0);
		}
	}
}
