package app.ui;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import runtime.BitmapHolder;
import runtime.IntRef;

/**
 * Compresses a picked video before upload. The transcode runs on the main looper, where every
 * Transformer call must be made, while the calling upload thread waits for it; the caller must not
 * be the main thread. Any failure or cancel falls back to the original file.
 */
public final class VideoTranscoder {
    /** The main-looper handler that the transcode and its progress poller run on. */
    public static final Handler mainHandler = UiHandlers.mainHandler;

    // Output short side in pixels; larger sources are scaled down to it.
    private static final int TARGET_SHORT_SIDE = 480;
    // Requested video bitrate in bit/s.
    private static final int VIDEO_BITRATE = 1_000_000;

    private VideoTranscoder() {
    }

    /**
     * Returns the file to upload: the compressed copy (as video/mp4, also given as compressedTemp
     * for the caller to delete) when the transcode succeeded, otherwise the input with its own mime.
     * When that file is over the plan's video size limit, its size and the limit are filled in so
     * the caller skips the upload.
     */
    public static PreparedVideoUploadResult prepareForUpload(Context context, String requestId, File input, String mime, DaniConnectionCanceller canceller) {
        File compressed = transcode(context, requestId, input, canceller);
        File file = compressed != null ? compressed : input;
        String fileMime = compressed != null ? "video/mp4" : mime;
        // A limit of -1 means the plan has none.
        long limitBytes = ChatStore.getVideoSizeLimit(context);
        long fileBytes = file.length();
        if (limitBytes > 0 && fileBytes > limitBytes) {
            return new PreparedVideoUploadResult(file, fileMime, compressed, fileBytes, limitBytes);
        }
        return new PreparedVideoUploadResult(file, fileMime, compressed);
    }

    // Returns the non-empty compressed file, or null after a failure or cancel (the partial output
    // is then deleted).
    private static File transcode(Context context, String requestId, File input, DaniConnectionCanceller canceller) {
        File output;
        try {
            output = File.createTempFile("dani_video_", ".mp4", context.getCacheDir());
        } catch (IOException e) {
            Log.w("DaniVideoCompressor", "Transcode fallback: " + e.getMessage());
            return null;
        }
        SourceVideo source = SourceVideo.read(input);
        // "done" is set by the first terminal event (completion, error or cancel); "ok" only on
        // completion.
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean ok = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        IntRef bitrate = new IntRef(0);
        bitrate.value = VIDEO_BITRATE;
        BitmapHolder transformerRef = new BitmapHolder();
        final LatchedAction cancelTranscode = new LatchedAction(done, latch, transformerRef);
        // A cancel of the upload stops the transformer and wakes this thread. A cancel that came
        // before this hook is seen by VideoTranscodeTask through the canceller's flag.
        EditListener cancelHook = new EditListener() {
            @Override
            public void onCancel() {
                cancelTranscode.execute();
            }
        };
        if (canceller != null) {
            canceller.activeCall = cancelHook;
        }
        mainHandler.post(new VideoTranscodeTask(canceller, done, latch, bitrate, context, source.frameRate,
                Math.min(source.width, source.height), TARGET_SHORT_SIDE, source.width, source.height,
                input, transformerRef, output, new UiStateReducer(requestId, 2), ok));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancelTranscode.execute();
        } finally {
            if (canceller != null && canceller.activeCall == cancelHook) {
                canceller.activeCall = null;
            }
        }
        if (ok.get() && output.length() > 0) {
            return output;
        }
        output.delete();
        return null;
    }

    /** Size as displayed (rotation applied) and frame rate of a video's first video track. */
    private static final class SourceVideo {
        int width;
        int height;
        float frameRate;

        // Zeros stand for values the file does not give.
        static SourceVideo read(File file) {
            SourceVideo video = new SourceVideo();
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(file.getAbsolutePath());
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String trackMime = format.getString(MediaFormat.KEY_MIME);
                    if (trackMime == null || !trackMime.startsWith("video/")) {
                        continue;
                    }
                    int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
                    int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
                    int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    boolean sideways = rotation % 180 != 0;
                    video.width = sideways ? height : width;
                    video.height = sideways ? width : height;
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // Containers store the frame rate as an int or a float.
                        try {
                            video.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        } catch (ClassCastException e) {
                            video.frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                        }
                    }
                    break;
                }
            } catch (Exception ignored) {
            } finally {
                extractor.release();
            }
            return video;
        }
    }
}
