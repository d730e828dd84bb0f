// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.common.util;

/** A time source handed to the asset loader. */
public interface Clock {
    /** The system clock. The Transformer stand-in reads no time from it. */
    Clock DEFAULT = new Clock() {
    };
}
