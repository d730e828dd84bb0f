// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

/** Values that each span a range of keys. */
public final class SpannedData {
    private SpannedData() {
    }

    /** The default callback for a removed value: it does nothing. */
    public static void a(Object value) {
    }
}
