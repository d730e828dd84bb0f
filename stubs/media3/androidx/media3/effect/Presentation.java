// Stand-in for AndroidX Media3 (media3-effect), which this build cannot fetch. Only the members
// the app calls are here, under their Media3 names and signatures.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Scales frames to an output height; the width follows the source aspect ratio. */
public final class Presentation implements Effect {
    private final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
