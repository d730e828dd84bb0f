// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.common;

import android.net.Uri;

/** A media item that points at one piece of media by its Uri. */
public final class MediaItem {
    /** Where the media is read from; the Transformer stand-in reads its uri back. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(new LocalConfiguration(uri));
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
