package androidx.media3.common.util;

/**
 * API 26 marker called before each notification channel is built. It has nothing to do.
 */
public final class e_2 {
    public static void q() {
    }
}
