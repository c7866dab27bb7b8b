/*
 * Base class for pose filters used by Engine.Adjuster. Every convenience overload funnels into the
 * abstract three-argument filter. Calls with a pose pass valid true as a measurement; calls
 * without one pass valid false with a new default Matrix4x4 so subclasses can estimate. A missing
 * elapsed time is sent as NaN.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix4x4;

public abstract class Filter {
    public Result filter() {
        return filter(false, new Matrix4x4());
    }
    
    public Result filter(final Matrix4x4 transformation) {
        return filter(true, transformation);
    }
    
    public Result filter(final boolean valid, final Matrix4x4 transformation) {
        return filter(valid, transformation, Double.NaN);
    }
    
    public Result filter(final double elapsedTime) {
        return filter(false, new Matrix4x4(), elapsedTime);
    }
    
    public Result filter(final Matrix4x4 transformation, final double elapsedTime) {
        return filter(true, transformation, elapsedTime);
    }

    public abstract Result filter(boolean valid, Matrix4x4 transformation, double elapsedTime);
    
    
    /**
     * Outcome of one filter step. valid false makes Engine.Adjuster drop the id, and estimated is
     * the flag getFullAdjustmentResult checks before returning null.
     */
    public static class Result {
        private boolean valid;
        private boolean estimated;
        private double estimationTime;
        private Matrix4x4 transformation;
        
        public Result(boolean valid, boolean estimated, double estimationTime,
                Matrix4x4 transformation) {
            this.valid = valid;
            this.estimated = estimated;
            this.estimationTime = estimationTime;
            this.transformation = transformation;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isEstimated() {
            return estimated;
        }

        public double getEstimationTime() {
            return estimationTime;
        }

        public Matrix4x4 getTransformation() {
            return transformation;
        }
    }
}
