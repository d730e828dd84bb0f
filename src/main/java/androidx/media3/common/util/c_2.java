package androidx.media3.common.util;

import android.view.WindowManager;

/**
 * API 28 wrapper: display cutout mode of window attributes.
 */
public final class c_2 {
    public static void f(WindowManager.LayoutParams p, int mode) {
        p.layoutInDisplayCutoutMode = mode;
    }
}
