// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

/** Receives the progress of an export, in percent (0 to 100). */
public final class ProgressHolder {
    public int progress;
}
