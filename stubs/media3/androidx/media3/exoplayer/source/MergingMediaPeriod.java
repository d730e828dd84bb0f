// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

/** Merges several media periods into one. */
public final class MergingMediaPeriod {
    private MergingMediaPeriod() {
    }

    /** Fails: this stand-in's media periods carry no track groups. */
    public static Object a(MediaPeriod mediaPeriod) {
        throw new UnsupportedOperationException("Media periods are not part of this stand-in");
    }
}
