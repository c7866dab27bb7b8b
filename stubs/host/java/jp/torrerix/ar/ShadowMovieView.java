package jp.torrerix.ar;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.VideoView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Stand-in for the device's video view (the movie screen's VideoView): Robolectric's VideoView only
 * records what it is told. Here the file given to setVideoURI plays on the main looper's clock for
 * the duration in its MP4 movie header, read by ShadowMovieDecoder; start plays from where it was,
 * pause keeps the position, and at the end the OnCompletionListener is called once (a later start
 * plays again from the beginning). A file without that header can't be read and doesn't play.
 * Nothing is shown.
 */
@Implements(VideoView.class)
public class ShadowMovieView extends ShadowVideoView {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable end = this::end;
	private boolean playing;
	private long startedAt;
	private int position;

	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		handler.removeCallbacks(end);
		playing = false;
		position = 0;
		try {
			setDuration(ShadowMovieDecoder.durationMillis(uri.getPath()));
		} catch (IOException e) {
			setDuration(-1);
		}
	}

	@Implementation
	protected void start() {
		super.start();
		if (playing || getDuration() < 0) {
			return;
		}
		if (position >= getDuration()) {
			position = 0;
		}
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		handler.postDelayed(end, getDuration() - position);
	}

	@Implementation
	protected void pause() {
		super.pause();
		position = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(end);
	}

	@Implementation
	protected boolean isPlaying() {
		return playing;
	}

	@Implementation
	protected int getCurrentPosition() {
		return playing ? (int) Math.min(getDuration(), position + SystemClock.uptimeMillis() - startedAt) : position;
	}

	private void end() {
		position = getDuration();
		playing = false;
		if (getOnCompletionListener() != null) {
			getOnCompletionListener().onCompletion(null);
		}
	}
}
