/*
 * Wraps a native feature-point tracker behind the Engine interface. The constructor creates the
 * native tracker for one fixed frame size, format and field of view. Target objects wrap native
 * reference images and are registered with addTarget. detectTargets passes matching frames to
 * native tracking and turns each returned row into a Result tied to its Java Target. The nested
 * Adjuster groups results for filtering either by tracking id or by target, and native handles are
 * released in finalize.
 */
package jp.torrerix.ar;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.error.IOError;
import jp.torrerix.io.IO;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.util.LibraryLoader;
import jp.torrerix.util.Union;

public class FeaturePointsEngine implements Engine<Integer, FeaturePointsEngine.Result> {
    static {
        LibraryLoader.loadLibrary("torrerix");
    }

    private long pointer;
    private CameraProperty cameraProperty;
    /**
     * Maps the native target id to the Target object, so tracking output can be matched back to
     * Java. Its strong references also keep registered Targets from being finalized while they
     * stay in the map.
     */
    private Map<Integer, Target> coreIdToTargetMap;

    public FeaturePointsEngine(final CameraProperty cameraProperty) {
        super();
        this.cameraProperty = cameraProperty;
        // Maps the pixel format to the integer code the native create takes. YUV420 and LUMINANCE
        // share one code, and any format not listed gets 255.
        int format;
        switch (cameraProperty.getFormat()) {
        case YUV420:
        case LUMINANCE:
            format = 1;
            break;
        case YUV422:
            format = 2;
            break;
        case RGB:
            format = 3;
            break;
        case BGRA:
            format = 4;
            break;
        case RGBA:
            format = 20;
            break;
        default:
            format = 255;
        }
        
        create(
                this.cameraProperty.getWidth(),
                this.cameraProperty.getHeight(),
                format,
                this.cameraProperty.getFovY());
        
        coreIdToTargetMap = new HashMap<Integer, Target>();
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Exceptions from native destroy are swallowed so superclass finalization still runs.
        try {
            destroy();
        } catch (Exception e) {
        }
        super.finalize();
    }

    /**
     * Lists targets in the native tracker's order, looking each native id up in the map. It
     * returns a new, modifiable list.
     */
    public List<Target> getTargets() {
        List<Target> targets = new ArrayList<Target>();
        for (int i = 0; i < getNumberOfTargets(); ++i) {
            targets.add(coreIdToTargetMap.get(getTargetId(i)));
        }
        return targets;
    }

    public void addTarget(final Target target) {
        // Registers the target natively first, then indexes it by its native id.
        addTarget(target.pointer);
        coreIdToTargetMap.put(target.getTargetId(), target);
    }

    public boolean removeTarget(final Target target) {
        // The id is read before native removal. The map entry goes only when the native side
        // reports that the target was removed.
        final int targetId = target.getTargetId();
        if (removeTarget(target.pointer)) {
            coreIdToTargetMap.remove(targetId);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Result> detectTargets(final Image image) {
        // A null frame, or one that does not match the constructor's size and format, gives an
        // empty list without calling native tracking.
        if (image == null || image.getWidth() != cameraProperty.getWidth()
                || image.getHeight() != cameraProperty.getHeight()
                || image.getFormat() != cameraProperty.getFormat()) {
            return Collections.emptyList();
        } else {
            List<Result> results = new ArrayList<Result>();
            // Each row holds the target id at [0], the tracking id at [1], and the top three rows
            // of the pose matrix in row order at [2..13].
            double[][] assignments = track(image.getBytes());
            for (double[] values : assignments) {
                int targetId = (int)values[0];
                // Rows whose target id is not in the map, such as targets not added through
                // addTarget, are skipped.
                Target target = coreIdToTargetMap.get(targetId);
                if (target != null) {
                    int trackingId = (int)values[1];
                    // The bottom row is fixed at (0, 0, 0, 1), so the pose is affine.
                    Matrix4x4 transformation =
                        new Matrix4x4(
                                values[2], values[3], values[4], values[5],
                                values[6], values[7], values[8], values[9],
                                values[10], values[11], values[12], values[13],
                                0, 0, 0, 1);
                    results.add(
                            new Result(
                                    this,
                                    trackingId,
                                    transformation,
                                    cameraProperty,
                                    target));
                }
            }
            return Collections.unmodifiableList(results);
        }
    }

    /**
     * Results for one Target share a filter unless that Target allows multiple detections; then
     * each tracking id gets its own filter.
     */
    public static class Adjuster extends Engine.Adjuster<Integer, Union<Integer, Target>, FeaturePointsEngine.Result> {
        public Adjuster(FilterFactory filterFactory) {
            super(filterFactory);
        }
        
        public static Adjuster createDefaultAdjuster() {
            return new Adjuster(new FilterFactory() {
                @Override
                public Filter createFilter() {
                    // Each id gets its own new ViewDependentFilter, so filter state is never
                    // shared between ids.
                    return new ViewDependentFilter();
                }
            });
        }
        
        @Override
        protected FeaturePointsEngine.Result createAdjustedResult(FeaturePointsEngine.Result result,
                Filter.Result filterResult) {
            // Keeps the engine, tracking id, camera settings and target, and takes only the pose
            // from the filter.
            return new FeaturePointsEngine.Result(
                    result.getEngine(),
                    result.getTrackingId(),
                    filterResult.getTransformation(),
                    result.getCameraProperty(),
                    result.getTarget());
        }

        @Override
        protected Union<Integer, Target> getFilterIdOfResult(FeaturePointsEngine.Result result) {
            final Target target = result.getTarget();
            // With multi-detection off, every result for the target uses the same key whatever its
            // tracking id, so one filter follows the target even if its tracking id changes.
            if (target.isMultiDetectionAllowed()) {
                return Union.of1(result.getTrackingId());
            } else {
                return Union.of2(target);
            }
        }
    }

    public static class Target {
        /**
         * Passed to the engine's native addTarget and removeTarget; Java code here never assigns
         * it.
         */
        private long pointer;

        public Target(final byte[] imageData) {
            super();
            create(imageData);
        }

        public Target(final InputStream inputStream) throws IOException {
            this(IO.getByteArray(inputStream));
        }
        
        public Target(final File file) throws IOException {
            this(IO.getByteArray(file));
        }
        
        public Target(final Resources resources, final int id) throws Resources.NotFoundException {
            this(getByteArrayAndClose(resources.openRawResource(id)));
        }
        
        /**
         * Always closes the stream, and an IOException from reading or closing becomes IOError. An
         * exception thrown by close replaces any earlier one.
         */
        private static byte[] getByteArrayAndClose(final InputStream inputStream) {
            try {
                return IO.getByteArray(inputStream);
            } catch (IOException e) {
                throw new IOError(e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new IOError(e);
                }
            }
        }
        
        @Override
        protected void finalize() throws Throwable {
            try {
                destroy();
            } catch (Exception e) {
            }
            super.finalize();
        }

        private native void create(final byte[] imageData);

        private native void destroy();

        private native int getTargetId();

        public native float getWidth();

        public native float getHeight();
        
        public native int getMinDetectionCount();
        
        public native void setMinDetectionCount(final int minDetectionCount);
        
        public native float getCurveRatio();
        
        public native void setCurveRatio(final float curveRatio);
        
        public native int getTrackingScale();
        
        public native void setTrackingScale(final int trackingScale);
        
        public native float getTrackingThreshold();
        
        public native void setTrackingThreshold(final float threshold);
        
        public native float getMatchingThreshold();
        
        public native void setMatchingThreshold(final float threshold);

        public native boolean isMultiDetectionAllowed();
        
        public native void setMultiDetectionAllowed(final boolean multiDetectionAllowed);
        
        public native int getErrorCountLimit();
        
        public native void setErrorCountLimit(final int errorCountLimit);
        
        public native float getBaseSize();
        
        public native void setBaseSize(final float baseSize);
        
        @Override
        public Target clone() {
            return this;
        }
    }

    public static class Result extends Engine.Result<Integer> {
        private Target target;
        
        public Result(final FeaturePointsEngine engine,
                final Integer trackingId,
                final Matrix4x4 matrix4x4,
                final CameraProperty cameraProperty,
                final Target target) {
            super(engine, trackingId, matrix4x4, cameraProperty);
            this.target = target;
        }

        @Override
        public FeaturePointsEngine getEngine() {
            // The cast holds because the constructor accepts only a FeaturePointsEngine.
            return (FeaturePointsEngine)super.getEngine();
        }

        public Target getTarget() {
            return target;
        }
    }
    
    
    // native bridges
    
    private native void create(final int width, final int height, final int format, final double fovY);

    private native void destroy();

    public native int getNumberOfTargets();

    private native int getTargetId(final int index);

    public native int getMaxTrackableTargets();
    
    public native void setMaxTrackableTargets(final int maxTrackableTargets);
    
    public native DetectionStep getDetectionStep();

    public native void setDetectionStep(final DetectionStep step);

    public static enum DetectionStep {
        FAST, NORMAL, FULL;
    }

    public native int getDetectionThreshold();

    public native void setDetectionThreshold(final int threshold);

    private native void addTarget(final long targetPointer);

    private native boolean removeTarget(final long targetPointer);

    /**
     * Returns one row of doubles per detection, decoded in detectTargets.
     */
    private native double[][] track(final byte[] bytes);
}
