package androidx.media3.exoplayer.source.mediaparser;

import android.view.Window;

/**
 * API 30 wrapper: let the window draw behind the system bars.
 */
public final class b_2 {
    public static void h(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
