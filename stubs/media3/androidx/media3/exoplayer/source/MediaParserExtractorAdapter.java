// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.analytics.PlayerId;

/** A progressive media extractor backed by the framework MediaParser. */
public final class MediaParserExtractorAdapter implements ProgressiveMediaExtractor {
    private final PlayerId playerId;

    public MediaParserExtractorAdapter(PlayerId playerId) {
        this.playerId = playerId;
    }

    /** Makes an adapter for the player. */
    public static ProgressiveMediaExtractor a(PlayerId playerId) {
        return new MediaParserExtractorAdapter(playerId);
    }
}
