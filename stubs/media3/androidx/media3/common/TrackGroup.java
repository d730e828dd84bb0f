// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.common;

import android.os.Bundle;

/** A group of tracks. This stand-in's groups carry no state, so the Bundle form is empty. */
public final class TrackGroup {
    public Bundle toBundle() {
        return new Bundle();
    }

    public static TrackGroup fromBundle(Bundle bundle) {
        return new TrackGroup();
    }
}
