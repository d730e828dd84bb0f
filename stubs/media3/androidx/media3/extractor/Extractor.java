// Stand-in for AndroidX Media3 (media3-extractor), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.extractor;

/** Extracts samples from a container (type only here). */
public interface Extractor {
}
