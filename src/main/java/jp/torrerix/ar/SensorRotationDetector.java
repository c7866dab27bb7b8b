/*
 * Estimates the camera's rotation by fusing the accelerometer, magnetometer and gyroscope. The
 * accelerometer listener does the work on each accepted event. It low-pass filters gravity and
 * builds an orientation from gravity and the stored magnetic vector. It then advances the previous
 * result by the gyroscope rotation gathered since the last event, blends the two, corrects tilt
 * toward gravity and hands a Rotation to the delegate. The magnetometer and gyroscope listeners
 * only store state, which the accelerometer listener reads, and start() returns false without an
 * accelerometer.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.NoRotationException;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.ZeroVectorException;

/**
 * センサの回転を推定する Rotation の推定器。
 */
public class SensorRotationDetector implements RotationDetector
{
	/**
	 * Holds every listener registered by start(), so stop() can unregister each one.
	 */
	private List<SensorEventListener> sensorEventListeners;
	private Sensor accelerometer;
	private Sensor magneticFieldSensor;
	private Sensor gyroscope;
	
	private RotationDetector.Delegate delegate;
	
	final private Context context;
	
	private boolean detecting;
	/**
	 * Last result, written by the accelerometer listener and read without a lock. stop() does not
	 * clear it, so the heading reference chosen when northFixed is false is not recomputed on a
	 * restart.
	 */
	private Rotation latestRotation;
	
	// Half-life, in seconds, used to weight the geomagnetic correction.
	final private double GYROSCOPE_RATE_HALF_LIFE = 0.25;
	/**
	 * Angular speed, in radians per second, at which the geomagnetic weight reaches one half. At
	 * 2π rad/s the rest rate is 0.5^1 = 0.5.
	 */
	final private double GEOMAGNETIC_RATE_HALF_ANGLE = 2 * Math.PI;
	
	final private Object lock = new Object();
	/**
	 * Maps device-sensor vectors, including gyroscope axes and gravity, into normalized camera
	 * coordinates.
	 */
	final private Matrix3x3 deviceCoordsToNormalizedCameraCoords;
	final private Matrix3x3 normalizedCameraCoordsToCameraCoords;
	final private boolean northFixed;
	final private boolean disablesAccelerometer, disablesMagneticField, disablesGyroscope;
	
	/**
	 * Fused result of the previous accepted event, taken before the heading rotation is applied.
	 * The gyroscope prediction starts from it.
	 */
	private Matrix3x3 lastNorthYWorldCoordsToNormalizedCameraCoords;	// North-Y world coordinates, normalized camera coordinates.
	/**
	 * Stays the identity when northFixed is true. Otherwise it is set once from the first heading.
	 */
	private Matrix3x3 worldCoordsToNorthYWorldCoords;	// non-North-Y world coordinates, North-Y world coordinates.
	
	/**
	 * Monitor used only by the gyroscope and accelerometer listeners around gyroDeltaRotation.
	 */
	final private Object gyroDeltaRotationLock;
	private Matrix3x3 gyroDeltaRotation;	// non-North-Y world coordinates, non-North-Y world coordinates.
	// Raw device sensor's world coordinates, North-Y world coordinates.
	private float[] deviceCoordsToNorthYWorldCoords;
	private float[] gravity;	// Raw device sensor's device coordinates, raw device sensor's world coordinates.
	private float[] geomagnetic;	// Raw device sensor's device coordinates, raw device sensor's world coordinates.
	private Filter filterForGeomagnetic;
	
	private Matrix3x3 accelerometerCorrectionMatrix;
	private Matrix3x3 magneticFieldSensorCorrectionMatrix;
	private Matrix3x3 gyroscopeCorrectionMatrix;
	
	/**
	 * Creates a detector of Rotation.
	 * @param context Application context.
	 * @param cameraProperty カメラパラメータ。
	 */
	public SensorRotationDetector(Context context, CameraProperty cameraProperty) {
		this(context, cameraProperty, false);
	}
	/**
	 * Creates a detector of Rotation.
	 * @param context Application context.
	 * @param cameraProperty カメラパラメータ。
	 * @param northFixed true の場合は北を Y 軸方向に固定します。false の場合は最初に検出した向きを基準にします。
	 */
	public SensorRotationDetector(Context context, CameraProperty cameraProperty, boolean northFixed) {
		this(context, cameraProperty, northFixed, false, false, false);
	}
	/**
	 * Creates a detector of Rotation.
	 * @param context Application context.
	 * @param cameraProperty カメラパラメータ。
	 * @param northFixed true の場合は北を Y 軸方向に固定します。false の場合は最初に検出した向きを基準にします。
	 * @param disablesAccelerometer 加速度センサを無効にします。
	 * @param disablesMagneticField 磁気センサを無効にします。
	 * @param disablesGyroscope ジャイロセンサを無効にします。
	 */
	public SensorRotationDetector(Context context, CameraProperty cameraProperty, boolean northFixed, boolean disablesAccelerometer, boolean disablesMagneticField, boolean disablesGyroscope) {
		this(context, cameraProperty, northFixed, disablesAccelerometer, disablesMagneticField, disablesGyroscope, null, null, null);
	}
	/**
	 * Creates a detector of Rotation.
	 * @param context Application context.
	 * @param cameraProperty カメラパラメータ。
	 * @param northFixed true の場合は北を Y 軸方向に固定します。false の場合は最初に検出した向きを基準にします。
	 * @param accelerometerCorrectionMatrix 加速度センサの補正行列。
	 * 入力はセンサから読み取った値、出力は補正したベクトル。
	 * @param magneticFieldSensorCorrectionMatrix 磁気センサの補正行列。
	 * 入力はセンサから読み取った値、出力は補正したベクトル。
	 * @param gyroscopeCorrectionMatrix ジャイロセンサの補正行列。
	 * 入力はセンサから読み取った値、出力は補正したベクトル。
	 */
	public SensorRotationDetector(
		Context context, CameraProperty cameraProperty, boolean northFixed,
		Matrix3x3 accelerometerCorrectionMatrix, Matrix3x3 magneticFieldSensorCorrectionMatrix, Matrix3x3 gyroscopeCorrectionMatrix
	) {
		this(
			context, cameraProperty, northFixed,
			false, false, false,
			accelerometerCorrectionMatrix, magneticFieldSensorCorrectionMatrix, gyroscopeCorrectionMatrix
		);
	}
	
	public SensorRotationDetector(
		Context context, CameraProperty cameraProperty, boolean northFixed, boolean disablesAccelerometer, boolean disablesMagneticField, boolean disablesGyroscope,
		Matrix3x3 accelerometerCorrectionMatrix, Matrix3x3 magneticFieldSensorCorrectionMatrix, Matrix3x3 gyroscopeCorrectionMatrix
	) {
		this.context = context;
		
		// The 2×2 display reflection and rotation is embedded in the upper-left of a 3×3 matrix,
		// which leaves the z axis unchanged.
		Matrix2x2 displayCoordsToCameraCoords = cameraProperty.getReflectionAndRotation();
		deviceCoordsToNormalizedCameraCoords = cameraProperty.getDeviceCoordsToNormalizedCameraCoords();
		normalizedCameraCoordsToCameraCoords = new Matrix3x3(
			displayCoordsToCameraCoords.e11, displayCoordsToCameraCoords.e12, 0,
			displayCoordsToCameraCoords.e21, displayCoordsToCameraCoords.e22, 0,
			0, 0, 1
		);
		
		this.northFixed = northFixed;
		this.disablesAccelerometer = disablesAccelerometer;
		this.disablesMagneticField = disablesMagneticField;
		this.disablesGyroscope = disablesGyroscope;

		// Identity means world Y already points north.
		worldCoordsToNorthYWorldCoords = Matrix3x3.getIdentity();
		
		gyroDeltaRotationLock = new Object();
		gyroDeltaRotation = Matrix3x3.getIdentity();
		
		deviceCoordsToNorthYWorldCoords = new float[9];
		gravity = new float[3];
		geomagnetic = new float[3];
		
		MeanFilter newFilter = new MeanFilter();
		newFilter.setRotationHalfLife(0.15);
		filterForGeomagnetic = newFilter;
		
		// A null correction matrix becomes the identity, so raw readings pass through unchanged.
		if (accelerometerCorrectionMatrix != null) {
			this.accelerometerCorrectionMatrix = accelerometerCorrectionMatrix;
		} else {
			this.accelerometerCorrectionMatrix = Matrix3x3.getIdentity();
		}
		if (magneticFieldSensorCorrectionMatrix != null) {
			this.magneticFieldSensorCorrectionMatrix = magneticFieldSensorCorrectionMatrix;
		} else {
			this.magneticFieldSensorCorrectionMatrix = Matrix3x3.getIdentity();
		}
		if (gyroscopeCorrectionMatrix != null) {
			this.gyroscopeCorrectionMatrix = gyroscopeCorrectionMatrix;
		} else {
			this.gyroscopeCorrectionMatrix = Matrix3x3.getIdentity();
		}
	}
	
	/**
	 * @see RotationDetector#getDelegate()
	 */
	public Delegate getDelegate() {
		return delegate;
	}
	/**
	 * @see RotationDetector#setDelegate(jp.torrerix.ar.RotationDetector.Delegate)
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * @see RotationDetector#isDetecting()
	 */
	public boolean isDetecting() {
		return detecting;
	}
	
	/**
	 * @see RotationDetector#getLatestRotation()
	 */
	public Rotation getLatestRotation() {
		return latestRotation;
	}
	
	/**
	 * @see RotationDetector#start()
	 */
	public boolean start() {
		synchronized (lock) {
			if (detecting) return false;
			
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			sensorEventListeners = new ArrayList<SensorEventListener>();

			accelerometer = disablesAccelerometer ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The accelerometer is required. When it is disabled or absent, start() returns false
			// before registering any listener, and detecting stays false.
			if (accelerometer == null) return false;
			
			SensorEventListener accelerometerListener = new SensorEventListener() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
				
				// Long.MIN_VALUE marks that no event has been seen yet.
				private long lastTimeInMilliseconds = Long.MIN_VALUE;
				
				public void onSensorChanged(SensorEvent event) {
					final long timeInMilliseconds = System.currentTimeMillis();
					
					// The first event gets an infinite interval. Later events use wall-clock time,
					// so two events 20 ms apart give 0.02 s.
					final double secondsSinceLastSensorEvent = (lastTimeInMilliseconds == Long.MIN_VALUE) ?
						Double.POSITIVE_INFINITY:
						((double)(timeInMilliseconds - lastTimeInMilliseconds)) / 1e3
					;
					lastTimeInMilliseconds = timeInMilliseconds;
					
					final Vector3 accelerationInRawDeviceSensorDeviceCoords = new Vector3(event.values[0], event.values[1], event.values[2]);
					final Vector3 accelerationInDeviceCoords = accelerometerCorrectionMatrix.multiply(accelerationInRawDeviceSensorDeviceCoords);
	
					// Exponential low-pass filter that keeps 80% of the old gravity and adds 20%
					// of the new reading. Starting from zeros, a steady 9.81 reading gives 9.81 ×
					// (1 − 0.8^n): about 1.96 after one event and 8.76 after ten.
					final float alpha = 0.8f;
					
					gravity[0] = alpha * gravity[0] + (1 - alpha) * (float)accelerationInDeviceCoords.get(0);
					gravity[1] = alpha * gravity[1] + (1 - alpha) * (float)accelerationInDeviceCoords.get(1);
					gravity[2] = alpha * gravity[2] + (1 - alpha) * (float)accelerationInDeviceCoords.get(2);
					
					Matrix3x3 worldCoordsToNormalizedCameraCoords = null;
					
					// start() assigns magneticFieldSensor only after registering this listener, so
					// early events can take the path without a magnetic estimate.
					if (magneticFieldSensor != null) {
						// Uses the same monitor as the magnetometer listener, so getRotationMatrix
						// never reads a half-written vector.
						synchronized (geomagnetic) {
							SensorManager.getRotationMatrix(deviceCoordsToNorthYWorldCoords, null, gravity, geomagnetic);
						}
						
						// Reads Android's row-major 3×3 array column by column, with elements 0, 3
						// and 6 first.
						Matrix3x3 deviceCoordsToNorthYWorldCoords = new Matrix3x3(
							SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[0], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[3], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[6],
							SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[1], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[4], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[7],
							SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[2], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[5], SensorRotationDetector.this.deviceCoordsToNorthYWorldCoords[8]
						);
						Matrix3x3 northYWorldCoordsToNormalizedCameraCoords = deviceCoordsToNormalizedCameraCoords.multiply(deviceCoordsToNorthYWorldCoords);
						{
							// A proper rotation has determinant 1. The event is dropped when (det
							// − 1)² ≥ 1e-3, that is when |det − 1| is at least about 0.0316.
							// Example: det 0.97 gives 0.0009 and passes, while det 0.96 gives
							// 0.0016 and is dropped with no delegate call.
							final double d = northYWorldCoordsToNormalizedCameraCoords.getDeterminant() - 1;
							if (d * d >= 1e-3) {
								// Reject inconsistent data.
								return;
							}
						}
						
						worldCoordsToNormalizedCameraCoords = northYWorldCoordsToNormalizedCameraCoords;
						// The raw magnetic estimate stays unless the filter reports a valid
						// smoothed transformation. In that case the rotation part of the smoothed
						// transformation replaces it.
						Filter.Result filterResult = filterForGeomagnetic.filter(Matrix4x4.getTransformation3(northYWorldCoordsToNormalizedCameraCoords));
						if (filterResult.isValid()) {
							worldCoordsToNormalizedCameraCoords = filterResult.getTransformation().extract3x3();
						}
					}
					
					// Rotation amount with sensors.
					if (gyroscope != null) {
						double deltaAngle;
						Matrix3x3 deltaRotation;
						// Reads and resets the rotation accumulated by the gyroscope listener.
						synchronized (gyroDeltaRotationLock) {
							try {
								// The axis of the accumulated rotation, still in gyroscope
								// coordinates, is mapped into camera coordinates and rebuilt as a
								// rotation by the same angle. When no axis can be found, the delta
								// is the identity with angle 0.
								final Vector3 deltaAxisInGyroscopeCoords = gyroDeltaRotation.getRotationAxis();
								deltaAngle = gyroDeltaRotation.getRotationAngle();
								final Vector3 deltaAxisInDeviceCoords = deviceCoordsToNormalizedCameraCoords.multiply(deltaAxisInGyroscopeCoords);
								deltaRotation = Matrix3x3.getRotation(deltaAngle, deltaAxisInDeviceCoords);
							} catch (NoRotationException ex) {
								deltaAngle = 0;
								deltaRotation = Matrix3x3.getIdentity();
							} catch (jp.torrerix.math.IllegalArgumentException ex) {
								deltaAngle = 0;
								deltaRotation = Matrix3x3.getIdentity();
							}
							
							// The reset happens inside the same lock, so gyroscope increments that
							// arrive meanwhile are neither lost nor counted twice.
							gyroDeltaRotation = Matrix3x3.getIdentity();
						}
						
						// reverse of left-handed (this library's) direction of gravity in device coordinates
						Vector3 upInDeviceCoords;
						try {
							upInDeviceCoords = deviceCoordsToNormalizedCameraCoords.multiply(new Vector3(gravity[0], gravity[1], gravity[2])).negate().normalize();
						} catch (ZeroVectorException ex) {
							// gravity is unreliable
							return;
						}

						// This is the first accepted event with a gyroscope, so there is no
						// previous result to predict from. The magnetic estimate is used as it is,
						// or a frame is built from gravity alone.
						if (lastNorthYWorldCoordsToNormalizedCameraCoords == null) {
							if (worldCoordsToNormalizedCameraCoords == null) {
								try {
									// x points opposite to up, and y = H × x and z = x × y
									// complete an orthonormal set. If gravity lies along H, the
									// cross product is zero and the event is dropped.
									final Vector3 H = new Vector3(0, 0, 1);
									final Vector3 x = upInDeviceCoords.negate();
									final Vector3 y = H.getCrossProduct(x).normalize();
									final Vector3 z = x.getCrossProduct(y).normalize();
									worldCoordsToNormalizedCameraCoords = new Matrix3x3(
										y.x, z.x, x.x,
										y.y, z.y, x.y,
										y.z, z.z, x.z
									);
								} catch (ZeroVectorException ex) {
									return;
								}
							}
						} else {
							// Prediction: the gyroscope delta applied on top of the previous fused
							// result.
							Matrix3x3 predictedNorthYWorldCoordsToNormalizedCameraCoords = deltaRotation.multiply(lastNorthYWorldCoordsToNormalizedCameraCoords);
							if (worldCoordsToNormalizedCameraCoords != null) {
								// The geomagnetic weight grows with the angular speed deltaAngle /
								// seconds. Example: 0.1 rad over 0.02 s is 5 rad/s, and 5 / 2π ≈
								// 0.796, so 0.5^0.796 ≈ 0.576 and geomagneticRate ≈ 0.424. With no
								// rotation the weight is 0, and the NaN from 0 / 0 is also mapped
								// to 0.
								final double restRate = Math.pow(0.5, deltaAngle / secondsSinceLastSensorEvent / GEOMAGNETIC_RATE_HALF_ANGLE);
								double geomagneticRate = 1 - restRate;
								if (Double.isNaN(geomagneticRate)) geomagneticRate = 0;
								
								// Time weight with a 0.25 s half-life: 0.02 s gives 1 − 0.5^0.08 ≈
								// 0.054. In the example above, about 0.424 × 0.054 ≈ 0.023 of the
								// magnetic estimate is blended into the prediction.
								final double gyroscopeRate = 1 - Math.pow(0.5, secondsSinceLastSensorEvent / GYROSCOPE_RATE_HALF_LIFE);
								final double geomagneticAndGyroscopeRate = geomagneticRate * gyroscopeRate;
								
								// combines the prediction and magnetic field with the geomagnetic ratio
								predictedNorthYWorldCoordsToNormalizedCameraCoords = Matrix3x3.interpolateRotations(
								    predictedNorthYWorldCoordsToNormalizedCameraCoords, worldCoordsToNormalizedCameraCoords, geomagneticAndGyroscopeRate
								);
							}
							worldCoordsToNormalizedCameraCoords = predictedNorthYWorldCoordsToNormalizedCameraCoords;
							
							// Tilt correction: rotates the result so that the image of world +Z
							// lines up with this vector, by the angle between them about their
							// cross product. If Matrix3x3.getRotation throws, the uncorrected
							// result is kept.
							final Vector3 upInNormalizedCameraCoords = upInDeviceCoords.negate();
							
							Vector3 Z = new Vector3(0, 0, 1);	// positive direction of front
							final Vector3 nowInNormalizedCameraCoords = worldCoordsToNormalizedCameraCoords.multiply(Z);
							final double angle = upInNormalizedCameraCoords.getAngleBetween(nowInNormalizedCameraCoords);
							try {
								Matrix3x3 correction = Matrix3x3.getRotation(angle, nowInNormalizedCameraCoords.getCrossProduct(upInNormalizedCameraCoords));
								worldCoordsToNormalizedCameraCoords = correction.multiply(worldCoordsToNormalizedCameraCoords);
							} catch (jp.torrerix.math.IllegalArgumentException ex) {
								// If an inconsistency occurs, no action.
							}
						}
					} else if (worldCoordsToNormalizedCameraCoords == null) {
						// Without a gyroscope the magnetic estimate is required, so with neither
						// sensor no rotation is ever produced.
						return;
					}
					
					Matrix3x3 worldCoordsToCameraCoords = normalizedCameraCoordsToCameraCoords.multiply(worldCoordsToNormalizedCameraCoords);
					
					// Runs only for the first rotation when northFixed is false. The camera's +Z
					// axis is taken into world coordinates through the transpose, flattened to the
					// horizontal plane and used as the heading reference.
					if (!northFixed && latestRotation == null) {
						Vector3 nowXNorth = worldCoordsToCameraCoords.transpose().multiply(new Vector3(0, 0, 1));
						nowXNorth.z = 0;
						// A nearly vertical view, with squared horizontal length below 0.01, has
						// no usable heading, so the identity is used. Otherwise the rotation is by
						// atan2(y, x) − π/2 about Z: a heading along +X gives −π/2, and one along
						// +Y gives 0.
						if (nowXNorth.getSquareLength() < 1e-2f) {
							worldCoordsToNorthYWorldCoords = Matrix3x3.getIdentity();
						} else {
							double theta = Math.atan2(nowXNorth.y, nowXNorth.x);
							try {
								worldCoordsToNorthYWorldCoords = Matrix3x3.getRotation(
									theta + -Math.PI / 2,
									new Vector3(0, 0, 1)
								);
							} catch (jp.torrerix.math.IllegalArgumentException ex) {
								// The axis (0,0,1) is never zero, so this is not expected.
								throw new RuntimeException("Never happens.", ex);
							}
						}
					}
					
					// Stored before the heading rotation, so the next prediction stays in north-Y
					// world coordinates.
					lastNorthYWorldCoordsToNormalizedCameraCoords = worldCoordsToNormalizedCameraCoords;
					
					Matrix3x3 deviceCoordsToCameraCoords = worldCoordsToCameraCoords.multiply(worldCoordsToNorthYWorldCoords);

					latestRotation = new Rotation(deviceCoordsToCameraCoords);
					// Called on the sensor callback thread, without holding lock.
					if (delegate != null && latestRotation != null) delegate.didDetectRotation(latestRotation);
				}
			};
			sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorEventListeners.add(accelerometerListener);
			
			// Optional: when the magnetometer is disabled or absent, the orientation comes from
			// gravity and the gyroscope.
			magneticFieldSensor = disablesMagneticField ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticFieldSensor != null) {
				// Getting the direction of the north.
				SensorEventListener magneticListener = new SensorEventListener() {
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
					
					public void onSensorChanged(SensorEvent event) {
						synchronized (geomagnetic) {
							final Vector3 geomagneticInRawDeviceSensorDeviceCoords = new Vector3(event.values[0], event.values[1], event.values[2]);
							final Vector3 geomagneticInDeviceCoords = magneticFieldSensorCorrectionMatrix.multiply(geomagneticInRawDeviceSensorDeviceCoords);
							
							geomagnetic[0] = (float)geomagneticInDeviceCoords.get(0);
							geomagnetic[1] = (float)geomagneticInDeviceCoords.get(1);
							geomagnetic[2] = (float)geomagneticInDeviceCoords.get(2);
						}
					}
				};
				sensorManager.registerListener(magneticListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_GAME);
				sensorEventListeners.add(magneticListener);
			}
			
			// Optional: without a gyroscope, each event uses the magnetic estimate directly.
			gyroscope = disablesGyroscope ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (gyroscope != null) {
				SensorEventListener gyroscopeListener = new SensorEventListener() {
					private static final float NS2S = 1.0f / 1000000000.0f;
					private static final float EPSILON = 1e-10f;
					private long timestamp;
					private final float[] deltaRotationVector = new float[4];
					private final float[] deltaRotationMatrix = new float[9];
					
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
					
					public void onSensorChanged(SensorEvent event) {
						// The first event has no interval, so no delta is computed, and the vector
						// still holds its initial zeros.
						if(timestamp != 0) {
							// Converts nanosecond timestamps to seconds: 20,000,000 ns gives 0.02
							// s.
							final float dT = (event.timestamp - timestamp) * NS2S;
							final Vector3 angularVelocityInRawDeviceSensorDeviceCoords = new Vector3(event.values[0], event.values[1], event.values[2]);
							Vector3 angularVelocityInDeviceCoords = gyroscopeCorrectionMatrix.multiply(angularVelocityInRawDeviceSensorDeviceCoords);
							
							float axisX = (float)angularVelocityInDeviceCoords.get(0);
							float axisY = (float)angularVelocityInDeviceCoords.get(1);
							float axisZ = (float)angularVelocityInDeviceCoords.get(2);
							
							float omegaMagnitude = (float)Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);

							// Normalize the rotation vector if it's big enough to get the axis
							if(omegaMagnitude > EPSILON) {
								axisX /= omegaMagnitude;
								axisY /= omegaMagnitude;
								axisZ /= omegaMagnitude;
							}

							// Builds a unit quaternion for the angle ω·dT about the axis. Example:
							// 1 rad/s over 0.02 s gives a half-angle of 0.01, so the vector part
							// is 0.01 × axis and the scalar is about 0.99995.
							double thetaOverTwo = omegaMagnitude * dT / 2.0f;
							float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
							float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);
							deltaRotationVector[0] = sinThetaOverTwo * axisX;
							deltaRotationVector[1] = sinThetaOverTwo * axisY;
							deltaRotationVector[2] = sinThetaOverTwo * axisZ;
							deltaRotationVector[3] = cosThetaOverTwo;
						}
						timestamp = event.timestamp;
						SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);
						
						// Reads the row-major array column by column, the same way as the magnetic
						// path.
						Matrix3x3 deltaRotationInGyroscopeCoords = new Matrix3x3(
							deltaRotationMatrix[0], deltaRotationMatrix[3], deltaRotationMatrix[6],
							deltaRotationMatrix[1], deltaRotationMatrix[4], deltaRotationMatrix[7],
							deltaRotationMatrix[2], deltaRotationMatrix[5], deltaRotationMatrix[8]
						);
						
						// Writing to gyroDeltaRotation is protected with gyroDeltaRotationLock.
						synchronized (gyroDeltaRotationLock) {
							// Left-multiplying applies each new increment after the earlier ones.
							// The accelerometer listener resets the product to the identity.
							gyroDeltaRotation = deltaRotationInGyroscopeCoords.multiply(gyroDeltaRotation);
						}
					}
				};
				sensorManager.registerListener(gyroscopeListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
				sensorEventListeners.add(gyroscopeListener);
			}
			
			detecting = true;
			
			return true;
		}
	}
	/**
	 * Stops detection of Rotation.
	 * @see RotationDetector#stop()
	 */
	public boolean stop () {
		synchronized (lock) {
			if (!detecting) return false;
			
			detecting = false;
			
			// Removes each registered listener. The sensor fields and latestRotation are kept.
			for (SensorEventListener listener: sensorEventListeners) {
				sensorManager.unregisterListener(listener);
			}
			sensorEventListeners = null;
			
			sensorManager = null;
			
			return true;
		}
	}

	/**
	 * Set by start() and cleared by stop().
	 */
	private SensorManager sensorManager;
}
