// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

import androidx.media3.extractor.Extractor;

/** A progressive media extractor backed by the bundled extractors. */
public final class BundledExtractorsAdapter {
    private BundledExtractorsAdapter() {
    }

    /** The extractor's simple class name. */
    public static Object a(Extractor extractor) {
        return extractor.getClass().getSimpleName();
    }
}
