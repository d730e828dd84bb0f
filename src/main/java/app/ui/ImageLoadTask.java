/*
 * One Runnable type serves two jobs, and which constructor is used fixes the mode. arg, percent
 * and extra hold different things in each mode and are cast back in run(). The load mode always
 * posts its result, which may be null, through ChatMediaCache.MAIN_HANDLER. The progress mode
 * writes to the views directly.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysarel.standalone.MainActivity;

import functions.FloatListener;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.FunctionBase;

// Mode 0 loads a chat image (cache first, then network) and hands it to the callback
// on the main thread; mode 1 updates the download progress bar and label.
public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final Context context;
    /**
     * In mode 0 this holds the image id; in mode 1, the progress bar.
     */
    public final Object arg;
    /**
     * In mode 0 this is the target width passed to loadCachedImage; in mode 1, the raw download
     * percentage.
     */
    public final int percent;
    /**
     * In mode 0 this holds the result callback; in mode 1, the label TextView.
     */
    public final Object extra;

    public ImageLoadTask(Context context, String imageId, int destW, FloatListener callback) {
        this.mode = 0;
        this.context = context;
        this.arg = imageId;
        this.percent = destW;
        this.extra = callback;
    }

    public ImageLoadTask(MainActivity activity, ProgressBar dlBar, int pct, TextView tvMeta) {
        this.mode = 1;
        this.context = activity;
        this.arg = dlBar;
        this.percent = pct;
        this.extra = tvMeta;
    }

    @Override
    public final void run() {
        int pct = percent;
        Object val = extra;
        Object val2 = arg;
        Context ctx = context;
        switch (mode) {
            case 0:
                String id = (String) val2;
                Checks.checkNotNullParameter("$imageId", id);
                FloatListener callback = (FloatListener) val;
                // A holder is used so that the posted runnable reads the final bitmap. It stays
                // null when both the cache and the network fail.
                BitmapHolder bmpRef = new BitmapHolder(0);
                Handler handler = ChatMediaCache.MAIN_HANDLER;
                Checks.checkNotNull(ctx);
                bmpRef.value = ChatMediaCache.loadCachedImage(pct, ctx, id);
                if (bmpRef.value == null) {
                    DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                    byte[] bytes = DaniApiClient.fetchImage(ctx, id);
                    // Responses of 64 bytes or fewer are neither stored nor decoded; for example,
                    // a 40-byte body leaves the result null.
                    if (bytes != null && bytes.length > 64) {
                        ChatMediaCache.storeImage(ctx, id, bytes, null);
                        // After storing, the image is read back through the cache so a network hit
                        // is decoded the same way as a cache hit.
                        bmpRef.value = ChatMediaCache.loadCachedImage(pct, ctx, id);
                    }
                }
                // Posted even when the value is null, so the callback always learns about a
                // failure.
                ChatMediaCache.MAIN_HANDLER.post(new androidx.media3.common.p_2(callback, bmpRef));
                return;
            default:
                MainActivity activity = (MainActivity) ctx;
                Checks.checkNotNullParameter("this$0", activity);
                ProgressBar dlBar = (ProgressBar) val2;
                Checks.checkNotNullParameter("$dlBar", dlBar);
                TextView tvMeta = (TextView) val;
                Checks.checkNotNullParameter("$tvMeta", tvMeta);
                if (!activity.isFinishing()) {
                    // Out-of-range values are clamped before display: 130 shows 100%, and -5 shows
                    // 0%.
                    int clamped = MathUtils.coerceIn(pct, 0, 100);
                    dlBar.setProgress(clamped);
                    tvMeta.setText(Localizer.format("Đang tải {0}%...", "Downloading {0}%...", Integer.valueOf(clamped)));
                }
                return;
        }
    }
}
