/*
 * Drives a ManualPlayer from wall-clock time. Before most calls, update advances it by the seconds
 * since the previous update multiplied by scale. lastTime is refreshed on every update, even while
 * stopped, so idle time is never added later. Delegates set through setDelegate are rewrapped so
 * that this player is named as the sender. onPause and onResume bracket host suspension so that
 * the suspended time is skipped.
 */
package jp.torrerix.cg;

public class ActualTimePlayer implements Player {
	private ManualPlayer manualPlayer;
	private double scale;
	private double lastTime;
	private Player.Delegate delegate;

	public ActualTimePlayer(double duration) {
		manualPlayer = new ManualPlayer(duration);
		scale = 1;
	}

	private static double getTime() {
		return System.currentTimeMillis() / 1000.0;
	}

	/**
	 * For example, a scale of 2 and 0.5 s since the last update advance the inner player by 1.0 s.
	 */
	private void update() {
		double time = getTime();
		if (manualPlayer.isPlaying()) {
			manualPlayer.update((time - lastTime) * getScale());
		}
		lastTime = time;
	}

	public double getScale() {
		return scale;
	}
	public void setScale(double aScale) {
		scale = aScale;
	}

	@Override
	public double getCurrentTime() {
		update();
		return manualPlayer.getCurrentTime();
	}

	@Override
	public void setCurrentTime(double aCurrentTime) {
		update();
		manualPlayer.setCurrentTime(aCurrentTime);
	}

	@Override
	public double getDuration() {
		// Duration does not depend on elapsed time, so no update is needed here.
		return manualPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		update();
		return manualPlayer.isPlaying();
	}

	@Override
	public int getNumberOfLoops() {
		update();
		return manualPlayer.getNumberOfLoops();
	}
	
	@Override
	public void setNumberOfLoops(int aNumberOfLoops) {
		update();
		manualPlayer.setNumberOfLoops(aNumberOfLoops);
	}

	@Override
	public void play() {
		update();
		manualPlayer.play();
	}
	
	@Override
	public void pause() {
		update();
		manualPlayer.pause();
	}

	@Override
	public void rewind() {
		update();
		manualPlayer.rewind();
	}
	
	@Override
	public Player.Delegate getDelegate() {
		return delegate;
	}

	@Override
	public void setDelegate(final Player.Delegate aDelegate) {
		delegate = aDelegate;
		// Callbacks are re-sent with this wrapper, not the inner ManualPlayer, as the sender. Null
		// clears the inner delegate too.
		manualPlayer.setDelegate(aDelegate == null ? null :
			new Player.Delegate() {
				@Override public void didFinishPlaying(Player aSender) {
					aDelegate.didFinishPlaying(ActualTimePlayer.this);
				}
				@Override public void didLoop(Player aSender) {
					aDelegate.didLoop(ActualTimePlayer.this);
				}
			}
		);
	}
	
	@Override
	public void addDelegate(final Player.Delegate aDelegate) {
		// Added delegates go straight to the inner player and are not rewrapped.
		manualPlayer.addDelegate(aDelegate);
	}
	
	@Override
	public boolean removeDelegate(final Player.Delegate aDelegate) {
		return manualPlayer.removeDelegate(aDelegate);
	}
	
	/**
	 * Resetting lastTime after resuming drops the suspended interval from the next update.
	 */
	public void onResume() {
		manualPlayer.onResume();
		lastTime = getTime();
	}
	
	/**
	 * Counts the time up to the pause before the inner player stops.
	 */
	public void onPause() {
		update();
		manualPlayer.onPause();
	}
}
