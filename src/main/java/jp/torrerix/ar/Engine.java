/*
 * Defines the contract for AR engines that turn a camera image into per-target pose results, plus
 * helpers that work on those results. Result carries a pose matrix and camera settings, and it can
 * project points or cut a rectified patch out of an image. Adjuster runs after detectTargets and
 * keeps one Filter per id across frames, so each call smooths measured poses and estimates poses
 * for ids that dropped out. Adjuster is stateful: every call to any of its adjust methods counts
 * as one frame for all held ids.
 */
package jp.torrerix.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Perspective;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.Vector4;

/**
 * R ties each engine to its own result subtype, so callers and adjusters get typed results back
 * from detectTargets.
 */
public interface Engine<T, R extends Engine.Result<T>> {
    /**
     * May return an empty list; FeaturePointsEngine does so for null or mismatched images.
     */
    List<R> detectTargets(Image image);
    

    /**
     * Record of one detection: the engine that produced it, the id it is tracked under, the pose
     * matrix and the camera settings used to project it. It exposes no setters.
     */
    public class Result<T> {
        private Engine<T, ? extends Result<T>> engine;
        private T trackingId;
        private Matrix4x4 transformation;
        private CameraProperty cameraProperty;
        
        public Result(Engine<T, ? extends Result<T>> engine,
                T trackingId, Matrix4x4 transformation,
                CameraProperty cameraProperty) {
            this.engine = engine;
            this.trackingId = trackingId;
            this.transformation = transformation;
            this.cameraProperty = cameraProperty;
        }
        
        public Engine<T, ? extends Result<T>> getEngine() {
            return engine;
        }

        public T getTrackingId() {
            return trackingId;
        }
        
        public Matrix4x4 getTransformation() {
            return transformation;
        }

        public CameraProperty getCameraProperty() {
            return cameraProperty;
        }
        
        /**
         * Flattens the pose into 16 floats in column-major order, the layout OpenGL matrix calls
         * expect. Indices 0-3 hold the first column (e11, e21, e31, e41), 4-7 the second, and so
         * on, so e14 ends up at index 12. Values are narrowed from double to float.
         */
        public float[] getGLTransformation() {
            float[] result = new float[16];
            
            result[0] = (float)transformation.e11;
            result[4] = (float)transformation.e12;
            result[8] = (float)transformation.e13;
            result[12] = (float)transformation.e14;
            
            result[1] = (float)transformation.e21;
            result[5] = (float)transformation.e22;
            result[9] = (float)transformation.e23;
            result[13] = (float)transformation.e24;
            
            result[2] = (float)transformation.e31;
            result[6] = (float)transformation.e32;
            result[10] = (float)transformation.e33;
            result[14] = (float)transformation.e34;
            
            result[3] = (float)transformation.e41;
            result[7] = (float)transformation.e42;
            result[11] = (float)transformation.e43;
            result[15] = (float)transformation.e44;
            
            return result;
        }
        
        /**
         * Uses this result's own pose and camera settings; the static overload below does the
         * math.
         */
        public Vector2 projectPoint(Vector3 point) {
            return projectPoint(point, transformation, cameraProperty);
        }

        /**
         * Samples a width by height patch of image covering region, a rectangle on the target's z
         * = 0 plane, and undoes the perspective so the patch looks head-on. The output keeps the
         * input's pixel format; any format other than the five listed throws
         * UnsupportedOperationException.
         */
        public Image clipImage(final Image image, final int width, final int height, final Rect2 region) throws jp.torrerix.math.IllegalArgumentException {
            PixelFormat format = image.getFormat();
            switch (format) {
            case LUMINANCE:
            case LUMINANCE_ALPHA:
            case RGB:
            case RGBA:
            case BGRA: {
                int numberOfChannels = format.getNumberOfChannels();

                // Region bounds are in target-plane units, with bottom as min Y and top as max Y.
                double left = region.getMinX();
                double right = region.getMaxX();
                double bottom = region.getMinY();
                double top = region.getMaxY();

                // 矩形を4点変換してsourcePerspectiveにする
                Vector3 bottomLeft = new Vector3(left, bottom, 0);
                Vector3 bottomRight = new Vector3(right, bottom, 0);
                Vector3 topRight = new Vector3(right, top, 0);
                Vector3 topLeft = new Vector3(left, top, 0);
                Matrix4x4 transformation = getTransformation();
                // The camera is rebuilt at the passed image's size and format with this result's
                // vertical field of view. Projected corners then land in that image's pixel space
                // even when it differs in size from the tracked frame.
                CameraProperty property = new CameraProperty(image.getWidth(),
                        image.getHeight(), format, getCameraProperty().getFovY());
                // Corners go in the order bottom-left, bottom-right, top-right, top-left;
                // getConvertedPoint below maps normalized grid coordinates through this quad.
                Perspective sourcePerspective =
                        new Perspective(
                                projectPoint(bottomLeft, transformation, property),
                                projectPoint(bottomRight, transformation, property),
                                projectPoint(topRight, transformation, property),
                                projectPoint(topLeft, transformation, property));
                // 一様グリッドに変換点を取って補間
                ImageInterpolator interpolator = new BilinearImageInterpolator();
                // Output is interleaved, numberOfChannels bytes per pixel and width pixels per
                // row. k advances once per channel written, so it always matches the write
                // position.
                byte[] bytes = new byte[width * height * numberOfChannels];
                // Rows are written starting from y = height - 1, so the first output row uses
                // normalized y of 1 and the last row uses 0.
                for (int k = 0, y = height - 1; y >= 0; --y) {
                    for (int x = 0; x < width; ++x) {
                        // Normalized coordinates run from 0 to 1 inclusive: with width 5, x = 0..4
                        // gives 0, 0.25, 0.5, 0.75 and 1.
                        Vector2 point = sourcePerspective.getConvertedPoint(
                                new Vector2((double)x / (width - 1), (double)y / (height - 1)));
                        for (int c = 0; c < numberOfChannels; ++c, ++k) {
                            double value =
                                    interpolator.getInterpolatedValue(image, point.x, point.y, c);
                            // The interpolated value is scaled by 255 and cast. The cast keeps the
                            // low 8 bits, so 1.0 becomes 255, stored as the signed byte -1.
                            bytes[k] = (byte)(value * 255);
                        }
                    }
                }
                
                return new Image(width, height, format, bytes);
            }
            default:
                throw new UnsupportedOperationException("Unsupported format: " + format);
            }
        }

        /**
         * Appends w = 1 to the point, applies the pose, then the camera projection matrix, and
         * divides by the resulting z. For example, a projected (200, 100, 2) gives the pixel point
         * (100, 50).
         */
        public static Vector2 projectPoint(
                final Vector3 point, final Matrix4x4 transformation, final CameraProperty cameraProperty) {
            Vector4 complemented = transformation.multiply(
                    new Vector4(point.x, point.y, point.z, 1));
            Vector3 projection = cameraProperty.getProjection().multiply(complemented);
            return new Vector2(projection.x / projection.z, projection.y / projection.z);
        }
    }
    

    /**
     * Per-id post-processor for engine results. F is the key that groups results across frames;
     * subclasses choose it and build adjusted copies of results from filter output.
     */
    public static abstract class Adjuster<T, F, R extends Engine.Result<T> > {
        private FilterFactory filterFactory;
        /**
         * Holds one entry per tracked id: the id's Filter and the most recent engine result
         * matched to it. An entry is dropped as soon as its filter reports an invalid result.
         */
        private Map<F, FilterAndResult> filterIdToFilterAndResult;

        public Adjuster(FilterFactory filterFactory) {
            this.filterFactory = filterFactory;
            filterIdToFilterAndResult = new HashMap<F, FilterAndResult>();
        }
        
        /**
         * Returns null when the filter rejects this result.
         */
        public R adjustResult(R result) {
            // Runs a full frame through getFullAdjustmentResults, so every other held id is also
            // stepped and may be dropped. Only this result's accepted output is returned.
            Result<T, R> fullAdjustmentResult = getFullAdjustmentResult(result);
            return fullAdjustmentResult == null ? null : fullAdjustmentResult.getEngineResult();
        }

        public List<R> adjustResults(List<? extends R> results) {
            // Holds measured results first, then estimates for ids missing from this frame. The
            // returned list cannot be modified.
            List<Result<T, R> > fullAdjustmentResults = getFullAdjustmentResults(results);
            List<R> adjustedResults = new ArrayList<R>(fullAdjustmentResults.size());
            for (Result<T, R> fullAdjustmentResult : fullAdjustmentResults) {
                adjustedResults.add(fullAdjustmentResult.getEngineResult());
            }
            return Collections.unmodifiableList(adjustedResults);
        }
        
        /**
         * Returns null when the filter rejects this result. An accepted result comes first in the
         * list, and a rejected one leaves only estimates for other held ids there.
         */
        public Result<T, R> getFullAdjustmentResult(R result) {
            // Also returns null when the filter accepts the result but marks its output as
            // estimated, because the check looks only at the first entry's estimated flag.
            List<Result<T, R> > fullAdjustmentResults = getFullAdjustmentResults(Collections.singletonList(result));
            return fullAdjustmentResults.isEmpty() || fullAdjustmentResults.get(0).getFilterResult().isEstimated() ? null : fullAdjustmentResults.get(0);
        }
        
        /**
         * Processes one frame. Matched ids come first, in input order, followed by estimates for
         * ids held before this call but absent from results. An id first seen in this call is
         * never estimated in it, since the unmatched set is copied from the map at the start.
         */
        public List<Result<T, R> > getFullAdjustmentResults(List<? extends R> results) {
            List<Result<T, R> > adjustedResults = new ArrayList<Result<T, R> >();
            Set<F> unmatchedFilterIds = new HashSet<F>(filterIdToFilterAndResult.keySet());
            // 前のフレームで認識していたターゲットなのかどうか判断
            for (R result : results) {
                // Two results with the same id in one call share one filter, which then gets two
                // measurements, and the later result becomes the stored one.
                F filterId = getFilterIdOfResult(result);
                FilterAndResult filterAndResult = filterIdToFilterAndResult.get(filterId);
                // The filter is created on an id's first match and reused later. The stored result
                // is the latest match, which an estimate is attached to.
                Filter filter = filterAndResult == null ? null : filterAndResult.getFilter();
                if (filter == null) {
                    filter = filterFactory.createFilter();
                }
                // The entry is stored before filtering so the filter and latest result carry into
                // later frames. If the filter rejects the measurement, the entry is removed again
                // below.
                filterIdToFilterAndResult.put(
                        filterId, new FilterAndResult(filter, result));
                Filter.Result filterResult = filter.filter(result.getTransformation());
                if (filterResult.isValid()) {
                    R adjustedResult = createAdjustedResult(result, filterResult);
                    adjustedResults.add(new Result<T, R>(adjustedResult, filterResult));
                    // Only accepted ids leave the unmatched set. A rejected id that was already
                    // held stays in it, but its map entry is gone, so the second loop just removes
                    // it again.
                    unmatchedFilterIds.remove(filterId);
                } else {
                    filterIdToFilterAndResult.remove(filterId);
                }
            }
            // 認識できなかった前のフレームのターゲットがあるかどうかチェック
            for (F filterId : unmatchedFilterIds) {
                FilterAndResult filterAndResult = filterIdToFilterAndResult.get(filterId);
                // A null entry means the id was held at the start but its filter rejected a
                // measurement earlier in this call.
                if (filterAndResult != null) {
                    Filter filter = filterAndResult.getFilter();
                    R previousResult = filterAndResult.getResult();
                    // No measurement this frame, so the filter is asked to estimate. The estimate
                    // is attached to the stored latest result.
                    Filter.Result filterResult = filter.filter();
                    // An invalid estimate ends tracking for this id; a later result with it starts
                    // a new filter.
                    if (filterResult.isValid()) {
                        R adjustedResult = createAdjustedResult(previousResult, filterResult);
                        adjustedResults.add(new Result<T, R>(adjustedResult, filterResult));
                    } else {
                        filterIdToFilterAndResult.remove(filterId);
                    }
                } else {
                    filterIdToFilterAndResult.remove(filterId);
                }
            }
            return Collections.unmodifiableList(adjustedResults);
        }

        /**
         * FeaturePointsEngine's version copies the result with the filter's transformation in
         * place of the pose.
         */
        protected abstract R createAdjustedResult(R result, Filter.Result filterResult);
        
        /**
         * Decides which results share a filter across frames. It is used as a HashMap and HashSet
         * key, so equals and hashCode must be consistent.
         */
        protected abstract F getFilterIdOfResult(R result);
        
        private class FilterAndResult {
            private Filter filter;
            private R result;
            
            public FilterAndResult(Filter filter, R result) {
                this.filter = filter;
                this.result = result;
            }

            public Filter getFilter() {
                return filter;
            }

            public R getResult() {
                return result;
            }
        }
        
        /**
         * Inside Adjuster this name shadows Engine.Result, so Result<T, R> in the methods above
         * means this pair of an engine result and the filter output that produced it.
         */
        public static class Result<T, R extends Engine.Result<T>> {
            private R engineResult;
            private Filter.Result filterResult;
            
            public Result(R engineResult, Filter.Result filterResult) {
                this.engineResult = engineResult;
                this.filterResult = filterResult;
            }
            
            public R getEngineResult() {
                return engineResult;
            }
            
            public Filter.Result getFilterResult() {
                return filterResult;
            }
        }
    }
    

    /**
     * Keys filters by tracking id, so each tracked instance is smoothed on its own.
     */
    public static abstract class AbstractAdjuster<T, R extends Engine.Result<T> >
            extends Adjuster<T, T, R> {

        public AbstractAdjuster(FilterFactory filterFactory) {
            super(filterFactory);
        }

        @Override
        protected T getFilterIdOfResult(R result) {
            return result.getTrackingId();
        }
    }
}
