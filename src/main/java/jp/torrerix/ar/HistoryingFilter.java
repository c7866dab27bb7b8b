/*
 * Filter base that records every step in a bounded queue of History entries, oldest first. Each
 * call works out the elapsed time from the wall clock, lets the subclass build the result, then
 * appends the step so later calls can look back over earlier steps. Subclasses set the queue limit
 * and compute results.
 */
package jp.torrerix.ar;

import java.util.Deque;
import java.util.LinkedList;

import jp.torrerix.math.Matrix4x4;

public abstract class HistoryingFilter extends Filter {

    private Deque<History> historyQueue;

    public HistoryingFilter() {
        super();
        historyQueue = new LinkedList<History>();
    }
    
    protected Deque<History> getHistoryQueue() {
        return historyQueue;
    }
    
    @Override
    public Result filter(boolean valid, Matrix4x4 transformation, double elapsedTime) {
        History lastHistory = historyQueue.peekLast();
        // Wall-clock time in seconds. When no elapsed time is given, it becomes the gap since the
        // previous step: a previous step at 10.0 s and now 10.5 s gives 0.5, and the first call
        // gives positive infinity.
        double time = System.currentTimeMillis() / 1000.0;
        if (Double.isNaN(elapsedTime)) {
            elapsedTime = lastHistory != null ?
                    time - lastHistory.time : Double.POSITIVE_INFINITY;
        }

        // Called before the new entry is added, so the subclass sees only earlier steps in the
        // queue.
        Result result = createFilterResult(valid, transformation, elapsedTime);
        
        // Drops the oldest entry first so the queue stays at the limit; with a limit below 1 it
        // still holds the single newest entry.
        if (historyQueue.size() >= getHistoryQueueSize()) {
            historyQueue.pollFirst();
        }
        // lastHistory was read before pollFirst, so this carries over even with a limit of 1. A
        // valid step records its own time, and an invalid one inherits the previous value, which
        // stays negative infinity until a valid step occurs.
        double lastValidTime = lastHistory != null ?
                lastHistory.lastValidTime : Double.NEGATIVE_INFINITY;
        historyQueue.offerLast(
                new History(time, valid, transformation, elapsedTime,
                    valid ? time : lastValidTime, result));
        
        return result;
    }
    
    protected abstract Result createFilterResult(boolean valid, Matrix4x4 transformation, double elapsedTime);
    
    protected abstract int getHistoryQueueSize();

    public static class History {
        private double time;
        private boolean valid;
        private Matrix4x4 transformation;
        private double elapsedTime;
        private double lastValidTime;
        private Result result;
        
        public History(double time,
                boolean valid,
                Matrix4x4 transformation,
                double elapsedTime,
                double lastValidTime,
                Result result) {
            this.time = time;
            this.valid = valid;
            this.transformation = transformation;
            this.elapsedTime = elapsedTime;
            this.lastValidTime = lastValidTime;
            this.result = result;
        }

        public double getTime() {
            return time;
        }

        public boolean isValid() {
            return valid;
        }

        public Matrix4x4 getTransformation() {
            return transformation;
        }

        public double getElapsedTime() {
            return elapsedTime;
        }

        public double getLastValidTime() {
            return lastValidTime;
        }

        public Result getResult() {
            return result;
        }
    }
}
