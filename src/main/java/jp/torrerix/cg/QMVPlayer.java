/*
 * Plays a movie file whose frames are stored as separately encoded images behind an offset table,
 * with optional embedded audio. The constructor parses the header in order: a marker byte,
 * version, a padding byte, frame count and audio size, then either the audio bytes, played by an
 * Android MediaPlayer on the same file, or a stored duration used by a wall-clock player.
 * Playback, seeking and looping are delegated to that inner player, and getFrameImage maps the
 * inner player's time to a frame, seeks through the table and decodes that image. Multibyte fields
 * are little-endian and pass through flip.
 */
package jp.torrerix.cg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class QMVPlayer
extends AbstractPlayer
{
	private static final byte IMAGE_TYPE_PNG = (byte)0x80;

	private static final byte IMAGE_TYPE_JPEG = (byte)0x81;

	private Object releaseLock;

	private FileInputStream audioIn;

	private android.media.MediaPlayer audioPlayer;

	private boolean visibleBeforePlaying;

	private boolean visibleAfterPlaying;

	private Player player;

	private RandomAccessFile randomAccessData;

	private long version;

	private int numberOfFrames;

	private long tablePosition;

	private double durationInSeconds;

	/**
	 * Reused decode buffer, preallocated from the file's maximum image size and grown when a frame
	 * is larger.
	 */
	private byte[] imageRawData;

	public QMVPlayer(File file)
	{
		this.releaseLock = new Object();

		try
		{
			this.randomAccessData = new RandomAccessFile(file, "r");

			byte header = this.randomAccessData.readByte();

			// A first byte other than -1 is rejected.
			if (header != -1)
				throw new UnsupportedOperationException("QMV 1.X is not supported.");

			this.version = this.flip(this.randomAccessData.readLong());

			this.randomAccessData.readByte(); // padding

			this.numberOfFrames = this.flip(this.randomAccessData.readInt());

			long audioSize = this.flip(this.randomAccessData.readLong());

			if (audioSize > 0)
			{
				long audioPosition = this.randomAccessData.getFilePointer();

				this.audioIn = new FileInputStream(file);
				this.audioPlayer = new android.media.MediaPlayer();
				// The audio is played straight out of the file at its offset, so the stream must
				// stay open; it is closed in finalize.
				this.audioPlayer.setDataSource(this.audioIn.getFD(), audioPosition, audioSize);
			}

			if (audioSize > 0 && this.audioPlayer != null)
			{
				this.audioPlayer.setLooping(false);
				this.audioPlayer.prepare();

				this.player = new jp.torrerix.cg.MediaPlayer(this.audioPlayer);
				// MediaPlayer reports milliseconds, so for example 2500 becomes 2.5 seconds.
				this.durationInSeconds = this.audioPlayer.getDuration() / 1000d;
			}
			else
			{
				// Without audio, a duration is stored right after the audio size, and its bits
				// form a little-endian double.
				this.durationInSeconds = Double.longBitsToDouble(this.flip(this.randomAccessData.readLong()));
				this.player = new ActualTimePlayer(this.durationInSeconds);
			}

			// The inner player's loops and end are this player's own.
			this.player.addDelegate(new Player.Delegate()
			{
				public void didLoop(Player player)
				{
					QMVPlayer.this.didLoop();
				}

				public void didFinishPlaying(Player player)
				{
					QMVPlayer.this.setPlaying(false);
					QMVPlayer.this.didFinishPlaying();
				}
			});

			// Skips zero bytes when there is no audio.
			this.randomAccessData.seek(this.randomAccessData.getFilePointer() + audioSize); // skip audio data

			long maxImageSize = this.flip(this.randomAccessData.readLong());
			// An implausible size just leaves the buffer to be allocated when the first frame is
			// read.
			if (0 <= maxImageSize && maxImageSize <= Integer.MAX_VALUE && maxImageSize <= this.randomAccessData.length())
				this.imageRawData = new byte[(int)maxImageSize];
			// The offset table starts here, with one 8-byte entry per frame.
			this.tablePosition = this.randomAccessData.getFilePointer();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void finalize()
	throws Throwable
	{
		if (this.audioIn != null)
		{
			try
			{
				this.audioIn.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Also runs for a player whose constructor threw, so a rejected file is closed too.
		if (this.randomAccessData != null)
			this.randomAccessData.close();
		super.finalize();
	}

	public long getVersion()
	{
		return this.version;
	}

	public String getVersionName()
	{
		long major = this.version >>> 32;
		// Example: version 0x0000000100020003 gives major 1, minor 2 (bits 16 to 31) and patch 3
		// (low 16 bits, read as signed), so "1.2.3".
		int minor = (int)this.version >>> 16;
		int patch = (short)this.version;
		return major + "." + minor + "." + patch;
	}

	public boolean isVisibleBeforePlaying()
	{
		return this.visibleBeforePlaying;
	}

	public void setVisibleBeforePlaying(boolean visible)
	{
		this.visibleBeforePlaying = visible;
	}

	public boolean isVisibleAfterPlaying()
	{
		return this.visibleAfterPlaying;
	}

	public void setVisibleAfterPlaying(boolean visible)
	{
		this.visibleAfterPlaying = visible;
	}

	@Override
	protected void play2()
	{
		this.player.play();
	}

	@Override
	protected void pause2()
	{
		this.player.pause();
	}

	@Override
	public double getCurrentTime()
	{
		return this.player.getCurrentTime();
	}

	@Override
	public void setCurrentTime(double timeInSeconds)
	{
		this.player.setCurrentTime(timeInSeconds);
	}

	@Override
	public double getDuration()
	{
		return this.durationInSeconds;
	}

	@Override
	public int getNumberOfLoops()
	{
		return this.player.getNumberOfLoops();
	}

	@Override
	public void setNumberOfLoops(int value)
	{
		this.player.setNumberOfLoops(value);
	}

	@Override
	public void rewind()
	{
		this.player.rewind();
	}

	private int getFrameIndex(double timeInSeconds)
	{
		int lastFrameIndex = this.numberOfFrames > 0 ? (this.numberOfFrames - 1) : 0;
		// Example: 60 frames over 2 seconds at 1.0 s gives index 30. Casting truncates toward
		// zero, so a time slightly below zero still yields frame 0; -1 means no frame should be
		// shown.
		int index = (int)(timeInSeconds / this.durationInSeconds * this.numberOfFrames);

		if (index < 0)
		{
			if (this.visibleBeforePlaying)
				return 0;
			else
				return -1;
		}
		else if (index >= this.numberOfFrames)
		{
			if (this.visibleAfterPlaying)
				return lastFrameIndex;
			else
				return -1;
		}
		else
		{
			return index;
		}
	}

	private long getFrameImagePointer(int index)
	throws IOException
	{
		// Each table entry is an 8-byte file offset pointing to a frame's size field.
		this.randomAccessData.seek(this.tablePosition + index * 8);
		return this.flip(this.randomAccessData.readLong());
	}

	private Bitmap getFrameImage(long offset)
	throws IOException
	{
		this.randomAccessData.seek(offset);

		long imageSize = this.flip(this.randomAccessData.readLong());

		// The size must fit an int and the bytes left in the file; otherwise no bitmap is
		// returned.
		if (0 <= imageSize && imageSize <= Integer.MAX_VALUE
			&& imageSize <= this.randomAccessData.length() - this.randomAccessData.getFilePointer())
		{
			if (this.imageRawData == null || this.imageRawData.length < imageSize)
				this.imageRawData = new byte[(int)imageSize];

			this.randomAccessData.read(this.imageRawData, 0, (int)imageSize);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the decoded bitmap at its stored pixel size instead of scaling it to the
			// display density.
			options.inScaled = false;
			return BitmapFactory.decodeStream(new ByteArrayInputStream(this.imageRawData), null, options);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns null when the time falls outside the movie and the matching visibility flag is off,
	 * or when reading fails.
	 */
	public Bitmap getFrameImage(double timeInSeconds)
	{
		int index = this.getFrameIndex(timeInSeconds);

		if (0 <= index && index <= this.numberOfFrames)
		{
			try
			{
				long offset = this.getFrameImagePointer(index);
				return this.getFrameImage(offset);
			}
			catch (IOException e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public Bitmap getFrameImage()
	{
		return this.getFrameImage(this.getCurrentTime());
	}

	/**
	 * Reverses byte order to read the file's little-endian values, for example 0x11223344 becomes
	 * 0x44332211.
	 */
	private int flip(int value)
	{
		return ((value & 0xff000000) >>> 24)
			| ((value & 0xff) << 24)
			| ((value & 0xff00) << 8)
			| ((value & 0xff0000) >>> 8);
	}

	private long flip(long value)
	{
		return ((value & 0xff00000000000000L) >>> 56)
			| ((0xffL & value) << 56)
			| ((0xff00L & value) << 40)
			| ((0xff0000L & value) << 24)
			| ((0xff000000L & value) << 8)
			| ((0xff00000000L & value) >>> 8)
			| ((0xff0000000000L & value) >>> 24)
			| ((0xff000000000000L & value) >>> 40);
	}
}
