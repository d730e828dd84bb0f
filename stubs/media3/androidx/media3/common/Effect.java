// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.common;

/** Marker for a video effect applied by the Transformer. */
public interface Effect {
}
