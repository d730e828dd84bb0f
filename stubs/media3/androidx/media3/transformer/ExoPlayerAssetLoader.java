// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

import android.content.Context;

import androidx.media3.common.util.Clock;

/** Reads the input of an export. The Transformer stand-in reads the input's bytes itself. */
public final class ExoPlayerAssetLoader {
    private ExoPlayerAssetLoader() {
    }

    public static final class Factory {
        private final Context context;
        private final DefaultDecoderFactory decoderFactory;
        private final Clock clock;

        public Factory(Context context, DefaultDecoderFactory decoderFactory, Clock clock) {
            this.context = context;
            this.decoderFactory = decoderFactory;
            this.clock = clock;
        }
    }
}
