// Stand-in for AndroidX Media3 (media3-effect), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Drops frames so the output does not exceed a target frame rate. */
public final class FrameDropEffect implements Effect {
    private final float targetFrameRate;

    private FrameDropEffect(float targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
    }

    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) {
        return new FrameDropEffect(targetFrameRate);
    }
}
