package jp.torrerix.cg;

/**
 * A Player over a prepared android.media.MediaPlayer, with times in seconds. Its own looping is
 * turned off: at the end of the media, a number of loops of 0 finishes playback, a positive number
 * is decremented and the media restarts, and a negative number loops forever.
 */
public class MediaPlayer extends AbstractPlayer {
	private android.media.MediaPlayer mediaPlayer;
	private int numberOfLoops;

	public MediaPlayer(android.media.MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		this.mediaPlayer.setLooping(false);
		this.mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				synchronized (getPlayLock()) {
					if (!isPlaying()) {
						return;
					}
					if (numberOfLoops == 0) {
						setPlaying(false);
						didFinishPlaying();
					} else {
						if (numberOfLoops > 0) {
							--numberOfLoops;
						}
						MediaPlayer.this.mediaPlayer.seekTo(0);
						MediaPlayer.this.mediaPlayer.start();
						didLoop();
					}
				}
			}
		});
	}

	android.media.MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	protected void play2() {
		mediaPlayer.start();
	}

	@Override
	protected void pause2() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	public double getCurrentTime() {
		return mediaPlayer.getCurrentPosition() / 1000.0;
	}

	@Override
	public void setCurrentTime(double time) {
		mediaPlayer.seekTo((int)(time * 1000));
	}

	@Override
	public double getDuration() {
		return mediaPlayer.getDuration() / 1000.0;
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
		mediaPlayer.seekTo(0);
	}

	/**
	 * Frees the android.media.MediaPlayer; this player can't be used afterwards.
	 */
	public void release() {
		mediaPlayer.release();
	}
}
