// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";

    private MimeTypes() {
    }
}
