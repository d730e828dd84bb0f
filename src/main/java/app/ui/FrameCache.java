/*
 * Holds the latest frame bitmap and the time it was stored in volatile static fields that other
 * threads read. getLatestFrame returns the frame only when it is usable and under 4.5 seconds old,
 * and null otherwise.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import functions.FloatListener;

public abstract class FrameCache {
    public static volatile Bitmap latestFrame;
    public static volatile long frameTimeMillis;
    public static volatile FloatListener frameListener;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Bitmap getLatestFrame() {
        // Read once into a local so the checks and the return refer to the same Bitmap even if
        // another thread replaces the field meanwhile.
        Bitmap currentFrame = latestFrame;
        Bitmap bitmap;
        if(currentFrame == null) {
            bitmap = null;
        } else {
            bitmap = currentFrame;
            // A recycled or zero-sized bitmap counts as absent. The age test compares
            // frameTimeMillis with SystemClock.uptimeMillis, so writers must store a value from
            // that clock.
            if(bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                bitmap = null;
                return bitmap;
            } else {
                // Frames older than 4.5 seconds count as stale
                if(SystemClock.uptimeMillis() - frameTimeMillis > 4500L) {
                    bitmap = null;
                    return bitmap;
                }
            }
            bitmap = currentFrame;
        }
        return bitmap;
    }

}
