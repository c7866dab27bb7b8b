package jp.torrerix.ar;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's movie decoder behind MediaPlayer: Robolectric's MediaPlayer plays only
 * what a test has told it the duration of. Here a movie file that the app hands over by its path
 * or by a file: URI (as MediaPlayer.create(context, uri) does for a sound) plays (on the main
 * looper's clock) for the duration that the file's MP4 movie header (moov/mvhd) gives, as the served
 * stand-in movies and MP4 audio (.m4a) sounds carry it; a file without one can't be read, and
 * setDataSource fails as it does for a broken movie.
 */
@Implements(MediaPlayer.class)
public class ShadowMovieDecoder extends ShadowMediaPlayer {

	@Implementation
	protected void setDataSource(String path) throws IOException {
		setDataSource(DataSource.toDataSource(path), path);
	}

	@Implementation
	protected void setDataSource(Context context, Uri uri) throws IOException {
		setDataSource(DataSource.toDataSource(context, uri), uri.getPath());
	}

	private void setDataSource(DataSource source, String path) throws IOException {
		addMediaInfo(source, new MediaInfo(durationMillis(path), 0));
		setDataSource(source);
	}

	/** The duration in the movie header of an MP4 file, in ms. */
	static int durationMillis(String path) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			while (true) {
				long size = in.readInt() & 0xffffffffL;
				String type = new String(in.readNBytes(4), "ISO-8859-1");
				if (type.equals("mvhd")) {
					int version = in.readUnsignedByte();
					in.skipNBytes(3 + (version == 1 ? 16 : 8));
					long timescale = in.readInt() & 0xffffffffL;
					long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
					return (int) (duration * 1000 / timescale);
				}
				if (size < 8) {
					throw new IOException("Not an MP4 movie: " + path);
				}
				// The movie box holds the header: its boxes are read in turn.
				if (!type.equals("moov")) {
					in.skipNBytes(size - 8);
				}
			}
		} catch (EOFException e) {
			throw new IOException("No movie header: " + path);
		}
	}
}
