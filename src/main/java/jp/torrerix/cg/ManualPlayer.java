package jp.torrerix.cg;

/**
 * A player whose time moves only when update is called. At the end of the duration, a number of
 * loops of 0 finishes playback, a positive number is decremented and playback starts again, and a
 * negative number loops forever.
 */
public class ManualPlayer extends AbstractPlayer {
	private double duration;
	private double currentTime;
	private int numberOfLoops;

	public ManualPlayer(double duration) {
		this.duration = duration;
	}

	/**
	 * Advances the time by elapsedSeconds while playing, reporting each loop and the finish to the
	 * delegates.
	 */
	public void update(double elapsedSeconds) {
		synchronized (getPlayLock()) {
			if (!isPlaying()) {
				return;
			}
			currentTime += elapsedSeconds;
			while (isPlaying() && currentTime >= duration) {
				if (numberOfLoops == 0) {
					currentTime = duration;
					setPlaying(false);
					didFinishPlaying();
				} else {
					if (numberOfLoops > 0) {
						--numberOfLoops;
					}
					currentTime = duration > 0 ? currentTime - duration : 0;
					didLoop();
					if (duration <= 0) {
						break;
					}
				}
			}
		}
	}

	@Override
	protected void play2() {
	}

	@Override
	protected void pause2() {
	}

	@Override
	public double getCurrentTime() {
		return currentTime;
	}

	@Override
	public void setCurrentTime(double time) {
		currentTime = time;
	}

	@Override
	public double getDuration() {
		return duration;
	}

	@Override
	public int getNumberOfLoops() {
		return numberOfLoops;
	}

	@Override
	public void setNumberOfLoops(int value) {
		numberOfLoops = value;
	}

	@Override
	public void rewind() {
		currentTime = 0;
	}
}
