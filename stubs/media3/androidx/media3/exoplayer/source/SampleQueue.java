// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

/** A queue of media samples. */
public class SampleQueue {
    /** Metadata shared by consecutive samples (type only here). */
    public static final class SharedSampleMetadata {
    }

    /**
     * Releases the DRM session that the metadata holds. This stand-in has no DRM sessions, so
     * there is nothing to release.
     */
    public static void a(SharedSampleMetadata sharedSampleMetadata) {
    }
}
