// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.common;

/** The format of a media stream (type only here). */
public final class Format {
}
