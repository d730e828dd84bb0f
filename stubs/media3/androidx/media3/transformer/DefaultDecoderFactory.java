// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

import android.content.Context;

/**
 * Chooses the decoders of an export. The Transformer stand-in decodes nothing, so the settings
 * are only kept.
 */
public final class DefaultDecoderFactory {
    private final Context context;
    private final boolean enableDecoderFallback;

    private DefaultDecoderFactory(Context context, boolean enableDecoderFallback) {
        this.context = context;
        this.enableDecoderFallback = enableDecoderFallback;
    }

    public static final class Builder {
        private final Context context;
        private boolean enableDecoderFallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEnableDecoderFallback(boolean enableDecoderFallback) {
            this.enableDecoderFallback = enableDecoderFallback;
            return this;
        }

        public DefaultDecoderFactory build() {
            return new DefaultDecoderFactory(context, enableDecoderFallback);
        }
    }
}
