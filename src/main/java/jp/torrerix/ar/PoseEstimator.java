/*
 * Contract for an estimator that is started and stopped, exposes its latest Pose, and reports each
 * new one to a settable Delegate.
 */
package jp.torrerix.ar;

public interface PoseEstimator {

	interface Delegate {

		void didEstimatePose(PoseEstimator estimator, Pose pose);

	}



	public Delegate getDelegate();

	public Pose getLatestPose();

	public boolean isEstimating();



	public void setDelegate(Delegate delegate);

	public boolean start();

	public boolean stop();

}
