// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

import androidx.media3.common.Effect;

import java.util.List;

/** The audio processors and video effects applied to one edited media item. */
public final class Effects {
    public final List<?> audioProcessors;
    public final List<Effect> videoEffects;

    public Effects(List<?> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
