// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

/** The media an export was made from; passed to the listener when the export ends. */
public final class Composition {
    Composition() {
    }
}
