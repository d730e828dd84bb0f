// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

import androidx.media3.common.TrackGroup;

/** An array of track groups. */
public final class TrackGroupArray {
    private TrackGroupArray() {
    }

    /** Fails: this stand-in's track groups carry no track data. */
    public static Object a(TrackGroup trackGroup) {
        throw new UnsupportedOperationException("Track data is not part of this stand-in");
    }
}
