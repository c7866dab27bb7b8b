/*
 * Records in a set the pointers passed to addTarget and removeTarget, and gives each created
 * Target the next pointer and core id from counters shared by all targets under one lock.
 */
package jp.torrerix.ar;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for TexturedRectEngine's natives (native library "torrerix"): the engine keeps the
 * pointers of its registered targets; tracking (ShadowRectEngine) finds no textured target.
 */
@Implements(TexturedRectEngine.class)
public class ShadowTexturedRectEngine extends ShadowRectEngine {

	private final Set<Long> targetPointers = new HashSet<>();

	@Implementation
	protected void addTarget(long pointer) {
		targetPointers.add(pointer);
	}

	@Implementation
	protected void removeTarget(long pointer) {
		targetPointers.remove(pointer);
	}

	/** Stand-in for TexturedRectEngine.Target's natives: a non-zero pointer and a core id each. */
	@Implements(TexturedRectEngine.Target.class)
	public static class ShadowTarget {

		private static long lastPointer;
		private static int lastCoreId;

		@RealObject
		private TexturedRectEngine.Target target;

		private int coreId;
		private boolean multiDetectionAllowed;
		private double matchingThreshold;

		@Implementation
		protected void create(int width, int height, int numberOfChannels, byte[] bytes) {
			synchronized (ShadowTarget.class) {
				ReflectionHelpers.setField(target, "pointer", ++lastPointer);
				coreId = ++lastCoreId;
			}
		}

		@Implementation
		protected void destroy() {
		}

		@Implementation
		protected int getCoreId() {
			return coreId;
		}

		@Implementation
		protected boolean isMultiDetectionAllowed() {
			return multiDetectionAllowed;
		}

		@Implementation
		protected void setMultiDetectionAllowed(boolean allows) {
			multiDetectionAllowed = allows;
		}

		@Implementation
		protected double getMatchingThreshold() {
			return matchingThreshold;
		}

		@Implementation
		protected void setMatchingThreshold(double threshold) {
			matchingThreshold = threshold;
		}
	}
}
