package androidx.media3.effect;

import android.app.Activity;

/**
 * API 34 wrapper: close the activity with no transition animation.
 */
public final class g_2 {
    public static void g(Activity a) {
        a.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
    }
}
