// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

import android.content.Context;

/**
 * Chooses the encoders of an export. The Transformer stand-in encodes nothing, so the settings
 * are only kept.
 */
public final class DefaultEncoderFactory {
    private final Context context;
    private final VideoEncoderSettings requestedVideoEncoderSettings;
    private final boolean enableFallback;

    private DefaultEncoderFactory(Context context, VideoEncoderSettings requestedVideoEncoderSettings, boolean enableFallback) {
        this.context = context;
        this.requestedVideoEncoderSettings = requestedVideoEncoderSettings;
        this.enableFallback = enableFallback;
    }

    public static final class Builder {
        private final Context context;
        private VideoEncoderSettings requestedVideoEncoderSettings = new VideoEncoderSettings.Builder().build();
        private boolean enableFallback = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings requestedVideoEncoderSettings) {
            this.requestedVideoEncoderSettings = requestedVideoEncoderSettings;
            return this;
        }

        public Builder setEnableFallback(boolean enableFallback) {
            this.enableFallback = enableFallback;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(context, requestedVideoEncoderSettings, enableFallback);
        }
    }
}
