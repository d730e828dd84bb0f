// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

/** Describes the media a load is for (type only here). */
public final class MediaLoadData {
}
