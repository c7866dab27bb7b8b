/*
 * Smooths a tracked 4x4 transformation against the newest history entry. While the target is
 * registered, rotation and translation each move toward the new value at a rate set by their own
 * half-life. When the target is lost, the last transformation is held for up to maxEstimationTime
 * seconds.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class MeanFilter extends HistoryingFilter {

	private double rotationHalfLife;

	public MeanFilter() {
		rotationHalfLife = 0.02;
		translationHalfLife = 0.01;
		maxEstimationTime = 0.2;
	}

	public double getRotationHalfLife() {
		return rotationHalfLife;
	}

	public void setRotationHalfLife(double rotationHalfLife) {
		this.rotationHalfLife = rotationHalfLife;
	}

	private double translationHalfLife;

	public double getTranslationHalfLife() {
		return translationHalfLife;
	}

	public void setTranslationHalfLife(double translationHalfLife) {
		this.translationHalfLife = translationHalfLife;
	}

	private double maxEstimationTime;

	public double getMaxEstimationTime() {
		return maxEstimationTime;
	}

	public void setMaxEstimationTime(double maxEstimationTime) {
		this.maxEstimationTime = maxEstimationTime;
	}

	@Override
	protected int getHistoryQueueSize() {
		return 1;
	}

	@Override
	protected Result createFilterResult(boolean registered, Matrix4x4 transformation, double timeFromLastUpdate) {

		History recentHistory = getHistoryQueue().peekLast();

		// With no history, or an invalid last result, there is nothing to blend, so the input
		// transformation passes through unchanged.
		if (recentHistory == null || !recentHistory.getResult().isValid()) {
			return new Result(registered, false, 0, transformation);
		} else if (registered) {

			Matrix3x3 rotation = transformation.extract3x3();
			Vector3 translation = transformation.extractTranslation3();

			Matrix3x3 lastRotation = recentHistory.getResult().getTransformation().extract3x3();
			Vector3 lastTranslation = recentHistory.getResult().getTransformation().extractTranslation3();

			// The blend weight is 1 - 0.5^(gap / half-life). With the defaults and a 0.02 s gap,
			// rotationRatio = 1 - 0.5^1 = 0.5 and translationRatio = 1 - 0.5^2 = 0.75, so
			// translation follows faster.
			double rotationRatio = 1.0 - Math.pow(0.5, timeFromLastUpdate / getRotationHalfLife());
			double translationRatio = 1.0 - Math.pow(0.5, timeFromLastUpdate / getTranslationHalfLife());

			Matrix4x4 filteredTransformation = Matrix4x4.getTransformation3(Matrix3x3.interpolateRotations(lastRotation, rotation, rotationRatio), lastTranslation.multiply(1.0 - translationRatio).add(translation.multiply(translationRatio)));
			return new Result(true, false, 0, filteredTransformation);

		} else {
			// Wall-clock seconds are compared with the last valid time. Inside the window the
			// previous transformation is returned with the time estimated so far; after it, a
			// result with a null transformation is returned.
			if (System.currentTimeMillis() / 1000.0 < recentHistory.getLastValidTime() + getMaxEstimationTime()) {
				return new Result(true, true, recentHistory.getTime() + timeFromLastUpdate - recentHistory.getLastValidTime(), recentHistory.getResult().getTransformation());
			} else {
				return new Result(false, false, 0, null);
			}
		}
	}

}
