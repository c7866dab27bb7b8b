/*
 * Keeps each registered target pointer once, in a list, and reads its id from ShadowTarget's
 * static table; create and destroy do nothing.
 */
package jp.torrerix.ar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for FeaturePointsEngine's natives (the feature-point tracker of the native library
 * "torrerix"): the engine keeps its registered targets; track finds none of them.
 */
@Implements(FeaturePointsEngine.class)
public class ShadowFeaturePointsEngine {

	private final List<Long> targetPointers = new ArrayList<>();

	@Implementation
	protected void create(int width, int height, int format, double fovY) {
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected void addTarget(long pointer) {
		if (!targetPointers.contains(pointer)) {
			targetPointers.add(pointer);
		}
	}

	@Implementation
	protected boolean removeTarget(long pointer) {
		return targetPointers.remove(pointer);
	}

	@Implementation
	protected int getNumberOfTargets() {
		return targetPointers.size();
	}

	@Implementation
	protected int getTargetId(int index) {
		return ShadowTarget.targetIds.get(targetPointers.get(index)).intValue();
	}

	@Implementation
	protected double[][] track(byte[] bytes) {
		// Every frame gives an empty result here, whereas the native tracker reports the
		// registered targets it finds.
		return new double[0][];
	}

	/** Stand-in for FeaturePointsEngine.Target's natives: a non-zero pointer and a target id each. */
	@Implements(FeaturePointsEngine.Target.class)
	public static class ShadowTarget {

		private static final java.util.Map<Long, Integer> targetIds = new java.util.HashMap<>();
		private static long lastPointer;

		@RealObject
		private FeaturePointsEngine.Target target;

		private int targetId;
		private boolean multiDetectionAllowed;

		@Implementation
		protected void create(byte[] imageData) {
			synchronized (targetIds) {
				long pointer = ++lastPointer;
				targetId = (int) pointer;
				targetIds.put(pointer, targetId);
				ReflectionHelpers.setField(target, "pointer", pointer);
			}
		}

		@Implementation
		protected void destroy() {
		}

		@Implementation
		protected int getTargetId() {
			return targetId;
		}

		@Implementation
		protected boolean isMultiDetectionAllowed() {
			return multiDetectionAllowed;
		}

		@Implementation
		protected void setMultiDetectionAllowed(boolean allows) {
			multiDetectionAllowed = allows;
		}
	}
}
