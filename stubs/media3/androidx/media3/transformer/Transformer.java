// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures. No video encoder can be
// had here, so an export copies the input's bytes to the output file unchanged: the effects,
// encoder settings and video MIME type are accepted but not applied.
package androidx.media3.transformer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports one edited media item at a time. Calls are made on the thread the builder was created
 * on (the main thread when that thread has no looper), and the listener hears back on that thread.
 * The copy runs on its own thread. Each start ends in exactly one onCompleted or onError, unless
 * cancel comes first, after which the listener hears nothing.
 */
public final class Transformer {
    private static final int PROGRESS_STATE_NOT_STARTED = 0;
    private static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    private static final int PROGRESS_STATE_AVAILABLE = 2;

    /** Hears how an export ended. */
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final Context context;
        private final Looper looper;
        private final ArrayList<Listener> listeners = new ArrayList<>();
        private ExoPlayerAssetLoader.Factory assetLoaderFactory;
        private String videoMimeType;
        private DefaultEncoderFactory encoderFactory;

        public Builder(Context context) {
            this.context = context;
            Looper current = Looper.myLooper();
            this.looper = current != null ? current : Looper.getMainLooper();
        }

        public Builder setAssetLoaderFactory(ExoPlayerAssetLoader.Factory assetLoaderFactory) {
            this.assetLoaderFactory = assetLoaderFactory;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, new Handler(looper), new ArrayList<>(listeners));
        }
    }

    private final Context context;
    private final Handler handler;
    private final List<Listener> listeners;
    // The export under way; null before start, after its end and after cancel.
    private Export current;

    private Transformer(Context context, Handler handler, List<Listener> listeners) {
        this.context = context;
        this.handler = handler;
        this.listeners = listeners;
    }

    /** Starts writing the item's media to path and returns at once. */
    public void start(EditedMediaItem editedMediaItem, String path) {
        if (current != null) {
            throw new IllegalStateException("There is already an export in progress.");
        }
        Export export = new Export(editedMediaItem.mediaItem.localConfiguration.uri, new File(path));
        current = export;
        new Thread(export, "Transformer:Export").start();
    }

    /**
     * Fills progressHolder and returns 2 while an export runs and its input size is known, 1 while
     * it runs and the size is not known yet, and 0 when no export runs.
     */
    public int getProgress(ProgressHolder progressHolder) {
        Export export = current;
        if (export == null) {
            return PROGRESS_STATE_NOT_STARTED;
        }
        long total = export.totalBytes;
        if (total <= 0) {
            return PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        }
        progressHolder.progress = (int) Math.min(100L, export.copiedBytes * 100L / total);
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the export under way, if any. The output file may be left partly written. */
    public void cancel() {
        Export export = current;
        current = null;
        if (export != null) {
            export.cancelled = true;
        }
    }

    // Runs on the builder's looper. Only the export still current reports, and only once.
    private void finish(Export export, Throwable error) {
        if (export.cancelled || current != export) {
            return;
        }
        current = null;
        Composition composition = new Composition();
        ExportResult exportResult = new ExportResult();
        for (Listener listener : listeners) {
            if (error == null) {
                listener.onCompleted(composition, exportResult);
            } else {
                listener.onError(composition, exportResult, new ExportException("Export failed: " + error, error));
            }
        }
    }

    private final class Export implements Runnable {
        private final Uri input;
        private final File output;
        volatile boolean cancelled;
        volatile long totalBytes = -1;
        volatile long copiedBytes;

        Export(Uri input, File output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            Throwable error = null;
            try {
                InputStream in;
                if (input.getScheme() == null || "file".equals(input.getScheme())) {
                    File file = new File(input.getPath());
                    in = new FileInputStream(file);
                    totalBytes = file.length();
                } else {
                    AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(input, "r");
                    if (descriptor == null) {
                        throw new java.io.FileNotFoundException("Cannot open " + input);
                    }
                    in = descriptor.createInputStream();
                    totalBytes = descriptor.getLength();
                }
                try (InputStream source = in; OutputStream sink = new FileOutputStream(output)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while (!cancelled && (read = source.read(buffer)) != -1) {
                        sink.write(buffer, 0, read);
                        copiedBytes += read;
                    }
                }
            } catch (Throwable t) {
                error = t;
            }
            if (cancelled) {
                return;
            }
            // The output is closed before the listener hears of it.
            Throwable result = error;
            handler.post(() -> finish(this, result));
        }
    }
}
