/*
 * Registers image targets with a native matching engine and turns its detections into results that
 * carry the matched Target. addTarget and removeTarget keep three things in step: the Java list, a
 * map from the native core id to the Target, and the native registration through the Target's
 * pointer. Each Target also records the engines that own it. createResult maps a detection's core
 * id back to its Target, and the nested Adjuster smooths poses with one filter per tracking id or
 * per target. The native library is loaded when the class is initialized.
 */
package jp.torrerix.ar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.util.LibraryLoader;
import jp.torrerix.util.Union;

public class TexturedRectEngine extends RectEngine<TexturedRectEngine.Result> {
	/**
	 * Registered targets in insertion order. getTargets returns this live list itself, so changes
	 * made through it bypass the core-id map and the native registration.
	 */
	private List<Target> targets;
	/**
	 * Keyed by the id the native side reports for each target, and createResult resolves
	 * detections through it. A second target with the same core id replaces the first in the map.
	 */
	private Map<Integer, Target> coreIdToTargetMap;
	
	static {
		LibraryLoader.loadLibrary("torrerix");
	}

	public TexturedRectEngine(CameraProperty aCameraProperty) {
		super(aCameraProperty);

		targets = new ArrayList<>();
		coreIdToTargetMap = new HashMap<>();
	}

	/**
	 * Unregisters every remaining target when the engine is finalized, so no Target keeps this
	 * engine in its owner set.
	 */
	@Override
	protected void finalize() throws Throwable {
		// removeTarget modifies targets, so iterate over a copy
		for (Target target : new ArrayList<>(targets)) {
			removeTarget(target);
		}

		super.finalize();
	}
	
	public List<Target> getTargets() {
		return targets;
	}

	/**
	 * Steps run in this order: Java list, core-id map, native registration, then the owner link.
	 * Adding the same target twice stores it twice in the list.
	 */
	public void addTarget(Target aTarget) {
		targets.add(aTarget);
		coreIdToTargetMap.put(aTarget.getCoreId(), aTarget);
		addTarget(aTarget.pointer);
		aTarget.addOwner(this);
	}
	
	/**
	 * Undoes addTarget in reverse order. It always returns true, even for a target that was never
	 * added, and it removes only the first matching list entry.
	 */
	public boolean removeTarget(Target aTarget) {
		aTarget.removeOwner(this);
		removeTarget(aTarget.pointer);
		coreIdToTargetMap.remove(aTarget.getCoreId());
		targets.remove(aTarget);
		return true;
	}
	
	/**
	 * Classification is not done here, and reaching this method throws an Error.
	 */
	@Override
	protected ClassificationResult classifyRect(
		Image aSourceImage,
		Quad2 aRectInImage
	) {
		throw new Error("Never called.");
	}


	/**
	 * Looks up the Target registered under aCoreId. When none is registered the result carries
	 * null, and the Adjuster then gives that result its own filter per tracking id.
	 */
	@Override
	protected Result createResult(
		Integer aTrackingId,
		Matrix4x4 aTransformation,
		CameraProperty aCameraProperty,
		Quad2 aRawRectInImage,
		int aCoreId
	) {
		return new Result(
			this,
			aTrackingId,
			aTransformation,
			aCameraProperty,
			aRawRectInImage,
			coreIdToTargetMap.get(aCoreId)
		);
	}

	/**
	 * Native registration is keyed by the Target's pointer.
	 */
	private native void addTarget(long aPointer);
	private native void removeTarget(long aPointer);


	public static class Adjuster extends Engine.Adjuster<Integer, Union<Integer, Target>, Result> {

		public Adjuster(FilterFactory aFactory) {
			super(aFactory);
		}
		
		/**
		 * The default adjuster's factory makes a fresh ViewDependentFilter for each filter id.
		 */
		public static TexturedRectEngine.Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					return new ViewDependentFilter();
				}
			});
		}

		/**
		 * Copies engine, tracking id, camera, raw rect and target from the original result; only
		 * the transformation comes from the filter.
		 */
		@Override
		protected TexturedRectEngine.Result createAdjustedResult(
			TexturedRectEngine.Result aOriginalResult,
			Filter.Result aFilterResult
		) {
			return new TexturedRectEngine.Result(
				aOriginalResult.getEngine(),
				aOriginalResult.getTrackingId(),
				aFilterResult.getTransformation(),
				aOriginalResult.getCameraProperty(),
				aOriginalResult.getRawRectInImage(),
				aOriginalResult.getTarget()
			);
		}

		/**
		 * Multi-detection targets, and results without a registered target, get one filter per
		 * tracking id; otherwise every detection of a target shares one filter keyed by the Target
		 * itself.
		 */
		@Override
		protected Union<Integer, Target> getFilterIdOfResult(
			TexturedRectEngine.Result aResult
		) {
			Target target = aResult.getTarget();
			if (target == null || target.isMultiDetectionAllowed()) {
				return Union.of1(aResult.getTrackingId());
			}
			else {
				return Union.of2(target);
			}
		}
	}
	
	/**
	 * Wraps a native target built from an image's pixels. The pointer is set on the native side,
	 * and owners lists the engines it is registered with so that finalize can unregister it from
	 * each one.
	 */
	public static class Target {
		private long pointer;
		
		private Set<TexturedRectEngine> owners;

		Set<TexturedRectEngine> getOwners() {
			return owners;
		}

		void addOwner(TexturedRectEngine aEngine) {
			owners.add(aEngine);
		}

		void removeOwner(TexturedRectEngine aEngine) {
			owners.remove(aEngine);
		}

		public Target(
			Image aImage
		) {
			owners = new HashSet<>();
			// Passes width, height, channel count and raw bytes to the native create.
			create(
				aImage.getWidth(),
				aImage.getHeight(),
				aImage.getFormat().getNumberOfChannels(),
				aImage.getBytes()
			);
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Iterates over a copy because owner.removeTarget calls removeOwner on this set. The
			// engines unregister the pointer before destroy releases it, and any exception from
			// destroy is swallowed.
			for (TexturedRectEngine owner : new HashSet<>(owners)) {
				owner.removeTarget(this);
			}
			try {
				destroy();
			}
			catch (Exception e) {
			}

			super.finalize();
		}
		
		private native void create(
			int aWidth,
			int aHeight,
			int aNumberOfChannels,
			byte[] aBytes
		);
		private native void destroy();
		private native int getCoreId();
		
		public native boolean isMultiDetectionAllowed();
		public native void setMultiDetectionAllowed(boolean aAllows);
		
		public native double getMatchingThreshold();
		public native void setMatchingThreshold(double aThreshold);
	}

	
	/**
	 * A rect result that also carries the matched Target, which may be null.
	 */
	public static class Result extends RectEngine.Result {
		private Target target;
		
		public Result(
			TexturedRectEngine aEngine,
			Integer aTrackingId,
			Matrix4x4 aTransformation,
			CameraProperty aCameraProperty,
			Quad2 aRawRectInImage,
			Target aTarget
		) {
			super(
				aEngine,
				aTrackingId,
				aTransformation,
				aCameraProperty,
				aRawRectInImage
			);
			
			target = aTarget;
		}
		
		@Override
		public TexturedRectEngine getEngine() {
			// The cast holds because the constructor accepts only a TexturedRectEngine as the
			// engine.
			return (TexturedRectEngine)super.getEngine();
		}

		public Target getTarget() {
			return target;
		}
	}
}
