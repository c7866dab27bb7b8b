/*
 * Contract for timed playback: starting, pausing, seeking and looping a timeline, with delegates
 * told each time it loops or finishes playing.
 */
package jp.torrerix.cg;

public interface Player
{
	void play();

	void pause();

	void onResume();

	void onPause();

	double getCurrentTime();

	void setCurrentTime(double time);

	double getDuration();

	boolean isPlaying();

	int getNumberOfLoops();
	void setNumberOfLoops(int value);

	void rewind();

	void addDelegate(Delegate delegate);

	void setDelegate(Delegate delegate);

	Delegate getDelegate();

	boolean removeDelegate(Delegate delegate);

	/**
	 * Each callback receives the player that looped or finished.
	 */
	public static interface Delegate
	{
		public void didLoop(Player player);

		public void didFinishPlaying(Player player);
	}
}
