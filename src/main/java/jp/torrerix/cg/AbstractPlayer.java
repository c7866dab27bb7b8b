/*
 * Base player that keeps a playing flag and hands the real start and stop to play2 and pause2.
 * play and pause share one lock, so each runs only when the state actually changes. onPause and
 * onResume stop and restart playback without touching the flag, so a resumed host restarts only
 * what was playing. Finish and loop events go first to the single delegate and then to each added
 * delegate.
 */
package jp.torrerix.cg;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractPlayer implements Player {
	private Player.Delegate delegate;
	private List<Player.Delegate> delegates = new ArrayList<Player.Delegate>();
	private boolean playing;
	private Object playLock = new Object();

	@Override
	public Player.Delegate getDelegate() {
		return delegate;
	}

	@Override
	public void setDelegate(Player.Delegate aDelegate) {
		delegate = aDelegate;
	}
	
	public void addDelegate(Player.Delegate aDelegate) {
		synchronized (delegates) {
			delegates.add(aDelegate);
		}
	}
	
	/**
	 * Matches by identity and removes only the first occurrence; addDelegate accepts duplicates.
	 */
	public boolean removeDelegate(Player.Delegate aDelegate) {
		synchronized (delegates) {
			for (
				ListIterator<Player.Delegate> it = delegates.listIterator();
				it.hasNext();
			) {
				if (aDelegate == it.next()) {
					it.remove();
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}
	protected void setPlaying(boolean aPlaying) {
		playing = aPlaying;
	}

	@Override
	public void play() {
		synchronized (playLock) {
			if (isPlaying()) {
				return;
			}
			// The flag is set before play2 and cleared only after pause2, so both overrides run
			// while isPlaying is true.
			setPlaying(true);
			play2();
		}
	}

	@Override
	public void pause() {
		synchronized (playLock) {
			if (!isPlaying()) {
				return;
			}
			pause2();
			setPlaying(false);
		}
	}
	
	protected Object getPlayLock() {
		return playLock;
	}
	
	protected abstract void play2();
	
	protected abstract void pause2();

	public void onResume() {
		if (isPlaying()) {
			play2();
		}
	}
	
	public void onPause() {
		pause2();
	}

	protected void didFinishPlaying() {
		// Reads the field once, so a concurrent setDelegate cannot clear it between the null check
		// and the call.
		Player.Delegate current = delegate;
	    if (current != null) {
	    	current.didFinishPlaying(this);
	    }
		synchronized (delegates) {
			for (Player.Delegate each : delegates) {
				each.didFinishPlaying(this);
			}
		}
	}
	
	protected void didLoop() {
		Player.Delegate current = delegate;
	    if (current != null) {
	    	current.didLoop(this);
	    }
		synchronized (delegates) {
			for (Player.Delegate each : delegates) {
				each.didLoop(this);
			}
		}
	}

}
