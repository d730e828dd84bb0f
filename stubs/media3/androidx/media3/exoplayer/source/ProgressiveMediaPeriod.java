// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

/** A media period of a progressive stream. Its callbacks are not part of this stand-in. */
public final class ProgressiveMediaPeriod {
    private ProgressiveMediaPeriod() {
    }

    public static void b(ProgressiveMediaPeriod period) {
        throw new UnsupportedOperationException("Progressive playback is not part of this stand-in");
    }

    public static void c(ProgressiveMediaPeriod period) {
        throw new UnsupportedOperationException("Progressive playback is not part of this stand-in");
    }

    public static void d(ProgressiveMediaPeriod period) {
        throw new UnsupportedOperationException("Progressive playback is not part of this stand-in");
    }
}
