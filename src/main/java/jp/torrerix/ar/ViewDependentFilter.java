/*
 * Smooths a tracked pose with half-life weighting and keeps a one-entry history of the previous
 * output. For a valid measurement, the rotation change from the previous output is split into a
 * part that moves the z axis and the rest, and each part is advanced toward the new pose with its
 * own half-life. Translation is blended linearly. The z half-life is stretched as the incline
 * grows. When the measurement is lost, the last pose is repeated for up to maxEstimationTime
 * seconds, and after that the result is invalid.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class ViewDependentFilter extends HistoryingFilter {

	/**
	 * Half-lives are in seconds. Each update applies a factor of 1 − 0.5^(deltaTime/halfLife) to
	 * the remaining change.
	 */
	private double zRotationHalfLife;
	private double xyRotationHalfLife;
	private double translationHalfLife;
	private double maxEstimationTime;

	public double getZRotationHalfLife() {
		return zRotationHalfLife;
	}
	public void setZRotationHalfLife(double aSec) {
		zRotationHalfLife = aSec;
	}

	public double getXyRotationHalfLife() {
		return xyRotationHalfLife;
	}
	public void setXyRotationHalfLife(double aSec) {
		xyRotationHalfLife = aSec;
	}

	public double getTranslationHalfLife() {
		return translationHalfLife;
	}
	public void setTranslationHalfLife(double aSec) {
		translationHalfLife = aSec;
	}

	public double getMaxEstimationTime() {
		return maxEstimationTime;
	}
	public void setMaxEstimationTime(double aTime) {
		this.maxEstimationTime = aTime;
	}
	
	/**
	 * For example, with translationHalfLife 0.01 and deltaTime 0.01, the translation factor is 1 −
	 * 0.5 = 0.5.
	 */
	public ViewDependentFilter() {
		zRotationHalfLife = 0.02f;
		xyRotationHalfLife = 0.005f;
		translationHalfLife = 0.01f;
		maxEstimationTime = 0.2;
	}
	
	/**
	 * Returns the rotation that carries from's z axis onto to's z axis. It returns identity when
	 * the cross product is not finite or when the library rejects the angle or axis.
	 */
	private static Matrix3x3 getZRotation(
		Matrix3x3 from,
		Matrix3x3 to
	) {
		Vector3 zAxis = new Vector3(0, 0, 1);
		Vector3 v1 = from.multiply(zAxis);
		Vector3 v2 = to.multiply(zAxis);
		Vector3 axis = v1.getCrossProduct(v2);
		if (!axis.isFinite()) {
			return Matrix3x3.getIdentity();
		}
		try {
			return Matrix3x3.getRotation(
				v1.getAngleBetween(v2),
				axis
			);
		}
		catch (jp.torrerix.math.IllegalArgumentException e) {
			return Matrix3x3.getIdentity();
		}
	}
	
	@Override
	protected Result createFilterResult(
		boolean isSourceValid,
		Matrix4x4 sourceTransformation,
		double deltaTime
	) {
		History last = getHistoryQueue().peekLast();
		// With no previous output, or an invalid one, the source passes through unchanged.
		if (last == null || !last.getResult().isValid()) {
			return new Result(
				isSourceValid,
				false,
				0,
				sourceTransformation
			);
		}
		
		if (isSourceValid) {
			Matrix3x3 r1 = sourceTransformation.extract3x3();
			Vector3 t1 = sourceTransformation.extractTranslation3();
			Matrix3x3 r2 = last.getResult().getTransformation().extract3x3();
			Vector3 t2 = last.getResult().getTransformation().extractTranslation3();

			// Averages, over the new and previous rotations, the z component of the inverse
			// rotation applied to (0,0,-1). The result lies in [-1,1].
			double incline = (
				new Vector3(0, 0, 1).getDotProduct(
					r1.invert().multiply(new Vector3(0, 0, -1))
				) +
				new Vector3(0, 0, 1).getDotProduct(
					r2.invert().multiply(new Vector3(0, 0, -1))
				)
			) / 2;
			
			// Grows as |incline| nears 1: an incline of 0 gives 1, and 0.8 gives 1/0.6 ≈ 1.67. At
			// ±1 it is infinite, so the z factor becomes 0 and the z part is held.
			double inclineCompensation = 1 / Math.sqrt(1 - incline * incline);

			// 時定数に傾きに応じた補正をかけたもので重み計算
			double zRotationFactor = (
				1 -
				Math.pow(
					0.5,
					deltaTime /
					(getZRotationHalfLife() * inclineCompensation)
				)
			);
			double xyRotationFactor = (
				1 -
				Math.pow(
					0.5,
					deltaTime /
					getXyRotationHalfLife()
				)
			);
			double translationFactor = (
				1 -
				Math.pow(
					0.5,
					deltaTime /
					getTranslationHalfLife()
				)
			);

			// r12Z moves the previous z axis onto the new one; r12XY is the remaining rotation
			// difference, found with getRotationDifference.
			Matrix3x3 r12Z = getZRotation(r2, r1);
			Matrix3x3 r12XY = Matrix3x3.getRotationDifference(
				Matrix3x3.getRotationDifference(r1, r2),
				r12Z
			);

			Matrix3x3 identity = Matrix3x3.getIdentity();
			Matrix3x3 nextRZ = Matrix3x3.interpolateRotations(
				identity,
				r12Z,
				zRotationFactor
			);
			Matrix3x3 nextRXY = Matrix3x3.interpolateRotations(
				identity,
				r12XY,
				xyRotationFactor
			);
			// Applies both partial steps on top of the previous rotation r2.
			Matrix3x3 nextR = nextRXY.multiply(nextRZ).multiply(r2);
			Vector3 nextT =
				t2.multiply(1 - translationFactor).add( 
					t1.multiply(translationFactor)
				);

			return new Result(
				true,
				false,
				0,
				Matrix4x4.getTransformation3(
					nextR,
					nextT
				)
			);
		}
		else {
			// Compares the wall clock with the last valid time. Within the window the previous
			// pose is repeated, flagged true, together with the time since it was last valid. For
			// example, last time 10.1, deltaTime 0.05 and last valid 10.0 give 0.15.
			if (System.currentTimeMillis() / 1000.0 < last.getLastValidTime() + getMaxEstimationTime()) {
				return new Result(
					true,
					true,
					last.getTime() + deltaTime - last.getLastValidTime(),
					last.getResult().getTransformation()
				);
			}
			else {
				return new Result(false, false, 0, null);
			}
		}
	}

	@Override
	protected int getHistoryQueueSize() {
		// Only the previous output is needed, so one history entry is kept.
		return 1;
	}
}
