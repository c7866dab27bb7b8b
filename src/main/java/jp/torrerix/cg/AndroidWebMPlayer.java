/*
 * Plays a video file through MediaPlayer into an ImageReader and hands each decoded frame,
 * converted to RGB or RGBA by a native routine, to the registered textures, while reporting loop
 * and finish events to delegates. Frames arrive on a dedicated reader thread in imageProcess,
 * which does the copying and conversion there; texture updates and delegate callbacks are posted
 * to the main looper. One lock guards the playback flags, loop count, delegate and texture lists
 * and frame bookkeeping shared by these threads. The end of playback passes through a 100 ms
 * debounce before looping or finishing, and release frees the player and the reader, ending use of
 * the object.
 */
package jp.torrerix.cg;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.torrerix.util.LibraryLoader;

public class AndroidWebMPlayer implements Player {
    static {
        // Loads the native library that provides convertYUV when the class is initialized, before
        // any frame can be converted.
        LibraryLoader.loadLibrary("torrerix");
    }

    public AndroidWebMPlayer(File file) {
        this(file.getAbsolutePath());
    }

    public AndroidWebMPlayer(String fileName) {
        this(fileName, false);
    }

    /**
     * Prepares the player synchronously, so the video size is already known when the ImageReader
     * is created below.
     */
    AndroidWebMPlayer(String fileName, boolean supportingAlpha) {
        this.supportingAlpha = supportingAlpha;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        try {
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // An IOException from setDataSource or prepare frees the half-built player and is
            // rethrown as IllegalArgumentException.
            mediaPlayer.release();
            throw new IllegalArgumentException("failed to load movie", e);
        }
        isMediaPlayerCompleted = false;

        // The reader holds at most two images at the video's own size; imageProcess closes each
        // image it acquires so the decoder can keep writing frames.
        imageReader = ImageReader.newInstance(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(),
                ImageFormat.YUV_420_888, 2);
        mediaPlayer.setSurface(imageReader.getSurface());
        imageReaderThread = new HandlerThread("WebMPlayer.imageReaderThread");
        imageReaderThread.start();
        // The listener runs on its own HandlerThread, which keeps frame copying and native
        // conversion off the main thread.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                imageProcess(imageReader);
            }
        }, new Handler(imageReaderThread.getLooper()));
        yuvBuffers = new ByteBuffer[3];
        textureSendingCount = 0;

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d("Debug", String.format("mp error %d %d", what, extra));
                // Playback stops and ends here, with no loop. Returning true marks the error as
                // handled, so MediaPlayer does not also fire the completion listener.
                synchronized (lock) {
                    isPlaying = false;
                    emitDidFinishPlaying();
                }
                return true;
            }
        });
        // Completion does not end playback directly; handleMediaPlayerCompletion debounces it
        // before looping or finishing.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handleMediaPlayerCompletion(mediaPlayer);
            }
        });
    }

    /**
     * Frees the player and reader if release was never called; the released flag makes a second
     * call a no-op.
     */
    @Override protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Only the first call frees anything; imageProcess checks the same flag and ignores frames
     * that arrive afterwards.
     */
    public void release() {
        synchronized (lock) {
            if (released)
                return;
            released = true;
            cancelCompletionDebounceTask();
            mediaPlayer.release();
            // Closed on the reader thread, after any frame it is copying, so imageProcess never
            // uses a closed reader or image.
            new Handler(imageReaderThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    imageReader.close();
                }
            });
            // quitSafely lets the close already posted above run before the thread's looper stops.
            imageReaderThread.quitSafely();
        }
    }

    boolean isSupportingAlpha() {
        synchronized (lock) {
            return supportingAlpha;
        }
    }

    void setSupportingAlpha(boolean supportingAlpha) {
        synchronized (lock) {
            this.supportingAlpha = supportingAlpha;
        }
    }

    @Override public int getNumberOfLoops() {
        synchronized (lock) {
            return numberOfLoops;
        }
    }

    @Override public void setNumberOfLoops(int numberOfLoops) {
        synchronized (lock) {
            this.numberOfLoops = numberOfLoops;
        }
    }

    /**
     * True for any nonzero count; a negative count stays negative as it is decremented, so it
     * keeps looping.
     */
    private boolean shouldLoop() {
        return numberOfLoops > 0 || numberOfLoops < 0;
    }

    @Override public Delegate getDelegate() {
        synchronized (lock) {
            return mainDelegate;
        }
    }

    @Override public void setDelegate(Delegate delegate) {
        synchronized (lock) {
            this.mainDelegate = delegate;
        }
    }

    @Override public void addDelegate(Delegate delegate) {
        synchronized (lock) {
            delegates.add(delegate);
        }
    }

    @Override public boolean removeDelegate(Delegate delegate) {
        synchronized (lock) {
            return delegates.remove(delegate);
        }
    }

    /**
     * Called with lock held; builds a new list with the main delegate first, so callbacks iterate
     * a snapshot that later add or remove calls do not change.
     */
    private ArrayList<Delegate> allDelegates() {
        ArrayList<Delegate> all = new ArrayList<Delegate>();
        if (mainDelegate != null)
            all.add(mainDelegate);
        all.addAll(delegates);
        return all;
    }

    @Override public boolean isPlaying() {
        synchronized (lock) {
            return isPlaying;
        }
    }

    @Override public void play() {
        synchronized (lock) {
            if (isPlaying)
                return;
            isPlaying = true;

            // When the end was already reached, the end is handled at once: with loops left it
            // restarts and emits didLoop, otherwise it finishes again and emits didFinishPlaying.
            if (isMediaPlayerCompleted) {
                processPlaybackReachAtEnd();
            } else {
                mediaPlayer.start();
            }
        }
    }

    @Override public void pause() {
        synchronized (lock) {
            if (!isPlaying)
                return;
            isPlaying = false;

            mediaPlayer.pause();
            // Cancelling a pending end check leaves isMediaPlayerCompleted set, so the next play
            // handles the end at once instead of waiting.
            cancelCompletionDebounceTask();
        }
    }

    @Override public void rewind() {
        synchronized (lock) {
            _setCurrentTime(0);
        }
    }

    @Override public double getDuration() {
        synchronized (lock) {
            return _getDuration();
        }
    }

    private double _getDuration() {
        // MediaPlayer reports milliseconds; for example 12500 becomes 12.5 seconds.
        return mediaPlayer.getDuration() / 1000.0;
    }

    @Override public double getCurrentTime() {
        synchronized (lock) {
            // After completion the full duration is reported, so the time reads as the end until a
            // seek or loop clears the flag.
            if (isMediaPlayerCompleted) {
                return _getDuration();
            } else {
                return mediaPlayer.getCurrentPosition() / 1000.0;
            }
        }
    }

    @Override public void setCurrentTime(double currentTime) {
        synchronized (lock) {
            _setCurrentTime(currentTime);
        }
    }

    /**
     * Called with lock held. The player stops at the end, so if that happened during playback it
     * is started again before seeking. Seconds become whole milliseconds by truncation, for
     * example 1.2345 seconds seeks to 1234 ms.
     */
    private void _setCurrentTime(double currentTime) {
        if (isMediaPlayerCompleted && isPlaying) {
            mediaPlayer.start();
        }
        isMediaPlayerCompleted = false;
        cancelCompletionDebounceTask();
        mediaPlayer.seekTo((int) (currentTime * 1000));
    }

    private void handleMediaPlayerCompletion(MediaPlayer mediaPlayer) {
        synchronized (lock) {
            // A second completion event while one is pending is ignored, so a single end yields
            // one loop or finish.
            if (completionDebounceTask != null) {
                Log.d("Debug", "skip bounced completion event");
                return;
            }
            isMediaPlayerCompleted = true;
            completionDebounceTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        processPlaybackReachAtEnd();
                    }
                }
            };
            // The end is processed on the main looper after 100 ms; a seek, pause or release in
            // between cancels it.
            mainLoopHandler.postDelayed(completionDebounceTask, 100);
        }
    }

    /**
     * Called with lock held; clearing the field also reopens handleMediaPlayerCompletion for the
     * next event.
     */
    private void cancelCompletionDebounceTask() {
        if (completionDebounceTask != null) {
            mainLoopHandler.removeCallbacks(completionDebounceTask);
            completionDebounceTask = null;
        }
    }

    /**
     * Called with lock held. With numberOfLoops 2 the video plays three times in all: the count
     * drops to 1, then 0, and the third end finishes.
     */
    private void processPlaybackReachAtEnd() {
        cancelCompletionDebounceTask();
        if (shouldLoop()) {
            numberOfLoops--;
            isMediaPlayerCompleted = false;
            mediaPlayer.start();
            emitDidLoop();
        } else {
            isPlaying = false;
            emitDidFinishPlaying();
        }
    }

    private void emitDidFinishPlaying() {
        emitDelegateEvent(new DelegateFunc() {
            @Override
            public void call(Delegate delegate) {
                delegate.didFinishPlaying(AndroidWebMPlayer.this);
            }
        });
    }

    private void emitDidLoop() {
        emitDelegateEvent(new DelegateFunc() {
            @Override
            public void call(Delegate delegate) {
                delegate.didLoop(AndroidWebMPlayer.this);
            }
        });
    }

    /**
     * Delegates are called later on the main thread, outside the lock, so a callback may call back
     * into this player.
     */
    private void emitDelegateEvent(final DelegateFunc f) {
        mainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Delegate> allDelegates;
                synchronized (lock) {
                    allDelegates = allDelegates();
                }
                for (Delegate delegate : allDelegates) {
                    f.call(delegate);
                }
            }
        });
    }

    @Override public void onResume() {}
    @Override public void onPause() {}

    private interface DelegateFunc {
        void call(Delegate delegate);
    }

    /**
     * A registered texture receives every converted frame until it is removed.
     */
    void addTexture(Texture texture) {
        synchronized (lock) {
            textures.add(texture);
        }
    }

    void removeTexture(Texture texture) {
        synchronized (lock) {
            textures.remove(texture);
        }
    }

    /**
     * Runs on the reader thread and holds the lock only for short reads and writes, never during
     * copying or conversion.
     */
    private void imageProcess(ImageReader imageReader) {
        synchronized (lock) {
            if (released)
                return;
        }

        // Taking the latest image discards any older queued frame, so a slow conversion skips
        // frames rather than falling behind.
        final android.media.Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }

        ByteBuffer[] bufferUsedByConverting;
        boolean supportingAlpha;
        synchronized (lock) {
            bufferUsedByConverting = this.yuvBuffers;
            supportingAlpha = this.supportingAlpha;

            // Drop this frame while two frames are still waiting to be delivered to the textures.
            if (textureSendingCount >= 2) {
                image.close();
                return;
            }
        }

        final int width = image.getWidth();
        // With alpha, only half of the frame height is output.
        final int height = supportingAlpha ? image.getHeight() / 2 : image.getHeight();
        int[] rowStride = new int[3];
        int[] pixelStride = new int[3];
        for (int i = 0; i < 3; ++i) {
            android.media.Image.Plane plane = image.getPlanes()[i];
            rowStride[i] = plane.getRowStride();
            pixelStride[i] = plane.getPixelStride();
            // Each plane buffer is reused across frames and replaced by a larger direct buffer
            // only when a plane no longer fits.
            if (bufferUsedByConverting[i] == null || bufferUsedByConverting[i].remaining() < plane.getBuffer().remaining()) {
                bufferUsedByConverting[i] = ByteBuffer.allocateDirect(plane.getBuffer().remaining());
            }
            ByteBuffer buffer = bufferUsedByConverting[i];
            // Rewinding after the copy lets the native routine read the plane from its start.
            buffer.put(plane.getBuffer()).rewind();
        }
        // The image is closed before the slower conversion, freeing its reader slot for the next
        // frame.
        image.close();

        // Three bytes per pixel for RGB, four for RGBA; a 640x720 frame with alpha yields height
        // 360 and 640*360*4 = 921600 bytes.
        byte[] outputRgba = new byte[supportingAlpha ? width * height * 4 : width * height * 3];
        convertYUV(
                width, height,
                bufferUsedByConverting[0], rowStride[0], pixelStride[0],
                bufferUsedByConverting[1], rowStride[1], pixelStride[1],
                bufferUsedByConverting[2], rowStride[2], pixelStride[2],
                supportingAlpha, outputRgba);
        final int format = supportingAlpha ? GLES20.GL_RGBA : GLES20.GL_RGB;
        final Image texImage = new Image(width, height, format, GLES20.GL_UNSIGNED_BYTE, outputRgba);
        synchronized (lock) {
            // Counted before posting so the cap of two frames in flight already includes this one.
            ++textureSendingCount;
        }
        mainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Texture> textures;
                synchronized (lock) {
                    textures = new ArrayList<Texture>(AndroidWebMPlayer.this.textures);
                }
                for (Texture texture : textures) {
                    try {
                        texture.updateImage(texImage);
                    } catch (Texture.IllegalImageSizeException e) {
                        Log.i(AndroidWebM.class.getName(), "Failed to update texture image.", e);
                    }
                }
                synchronized (lock) {
                    // Decremented only after all textures are updated, which lets imageProcess
                    // accept a new frame.
                    --textureSendingCount;
                }
            }
        });

        synchronized (lock) {
            // Keeps the buffers, including any grown this time, for the next frame.
            this.yuvBuffers = bufferUsedByConverting;
        }
    }

    private static native void convertYUV(
            int width, int height,
            ByteBuffer yBuffer, int yRowStride, int yPixelStride,
            ByteBuffer uBuffer, int uRowStride, int uPixelStride,
            ByteBuffer vBuffer, int vRowStride, int vPixelStride,
            boolean useAlpha,
            byte[] outputRgba
    );

    /**
     * Guards every mutable field shared by caller threads, the reader thread and the main looper.
     */
    private final Object lock = new Object();
    /**
     * Delegate callbacks, the completion debounce and texture updates all run on the main looper.
     */
    private final android.os.Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    private boolean released = false;
    private boolean isPlaying = false;
    /**
     * Remaining extra plays after the current one; 0 means stop at the end.
     */
    private int numberOfLoops = 0;
    private final ArrayList<Delegate> delegates = new ArrayList<Delegate>();
    private Delegate mainDelegate;
    private Runnable completionDebounceTask;
    /**
     * Set when playback reached the end and cleared by a seek or a loop restart.
     */
    private boolean isMediaPlayerCompleted;
    private final MediaPlayer mediaPlayer;
    private final ArrayList<Texture> textures = new ArrayList<Texture>();

    private final ImageReader imageReader;
    private final HandlerThread imageReaderThread;

    private boolean supportingAlpha;
    private ByteBuffer[] yuvBuffers;
    /**
     * Frames posted to the main looper but not yet delivered; imageProcess drops new frames at
     * two.
     */
    private int textureSendingCount;
}
