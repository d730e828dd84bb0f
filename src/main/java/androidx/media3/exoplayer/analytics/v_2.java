package androidx.media3.exoplayer.analytics;

import android.graphics.Bitmap;

import app.ui.FrameCache;
import app.ui.GradientBorderDrawable;
import app.ui.LivePatchManager;
import functions.FloatListener;
import functions.ResultCallback;

/**
 * Runnable whose kind selects the job: 2 passes a screenshot frame on, 5 answers a live-patch
 * fetch that was not started, any other kind is the animation frame tick of a gradient border.
 */
public final class v_2 implements Runnable {
    public final int kind;
    public final Object arg;

    public v_2(Object arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                FloatListener listener = FrameCache.frameListener;
                if (listener != null) {
                    listener.invoke((Bitmap) this.arg);
                }
                return;
            }
            case 5:
                // Another fetch is running: report "not newer" with the current sequence.
                ((ResultCallback) this.arg).onResult(Boolean.FALSE, Integer.valueOf(LivePatchManager.currentPatch.patchSeq));
                return;
            default: {
                // The pending frame has run; draw() schedules the next one while it animates.
                GradientBorderDrawable drawable = (GradientBorderDrawable) this.arg;
                drawable.frameScheduled = false;
                drawable.invalidateSelf();
                return;
            }
        }
    }
}
