package com.zenrilor.yprestofix;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrilor.whatsapp.AndroidStandardFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a video file to an output path for VideoUtil, on its own worker thread, and reports
 * progress and the result to the listener on the main thread.
 * <p>
 * This form carries no MediaCodec decode/encode pipeline (that needs an EGL surface path), so it
 * does not re-encode: it asks the format strategy whether the input exceeds the target size, logs
 * that, and copies the input unchanged to the output in both cases.
 */
public class MediaTranscoder {

    private static final String TAG = "MediaTranscoder";
    private static final int BUFFER_SIZE = 64 * 1024;

    private static volatile MediaTranscoder sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Told on the main thread. Progress runs from 0 to 1.
     */
    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (sInstance == null) {
            synchronized (MediaTranscoder.class) {
                if (sInstance == null) {
                    sInstance = new MediaTranscoder();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts writing inPath to outPath and returns at once. A missing or unreadable input throws
     * IOException here, before any work is queued.
     */
    public void transcodeVideo(final String inPath, final String outPath,
                               final AndroidStandardFormatStrategy outFormatStrategy,
                               final Listener listener) throws IOException {
        final File input = new File(inPath);
        if (!input.isFile() || !input.canRead()) {
            throw new IOException("cannot read " + inPath);
        }
        mExecutor.execute(() -> {
            logTargetFormat(inPath, outFormatStrategy);
            try {
                copy(input, new File(outPath), listener);
                if (Thread.currentThread().isInterrupted()) {
                    new File(outPath).delete();
                    mMainHandler.post(listener::onTranscodeCanceled);
                } else {
                    mMainHandler.post(listener::onTranscodeCompleted);
                }
            } catch (IOException e) {
                new File(outPath).delete();
                mMainHandler.post(() -> listener.onTranscodeFailed(e));
            }
        });
    }

    /**
     * Logs whether the strategy would re-encode the first video track. A file the extractor
     * cannot read is only logged.
     */
    private static void logTargetFormat(String inPath, AndroidStandardFormatStrategy strategy) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inPath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    MediaFormat target = strategy.createVideoOutputFormat(format);
                    Log.i(TAG, target == null
                            ? "video already within the target size, copying"
                            : "video larger than the target size, copying without re-encoding");
                    return;
                }
            }
            Log.i(TAG, "no video track found, copying");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot inspect " + inPath + ", copying", e);
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies the bytes, telling the listener the share done after each buffer. Stops early when
     * the worker thread is interrupted.
     */
    private void copy(File input, File output, Listener listener) throws IOException {
        final long total = Math.max(1L, input.length());
        long done = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = new FileInputStream(input);
             OutputStream out = new FileOutputStream(output)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                out.write(buffer, 0, read);
                done += read;
                final double progress = Math.min(1.0, (double) done / total);
                mMainHandler.post(() -> listener.onTranscodeProgress(progress));
            }
        }
    }
}
