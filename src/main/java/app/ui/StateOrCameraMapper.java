/*
 * Turns a value into a result by kind: kinds 0 to 3 map a DaniUiSnapshot to a copy carrying the
 * stored level, and any other kind scores a Camera.Size by how far its aspect ratio lies from
 * level.
 */
package app.ui;

import android.hardware.Camera;

import functions.FloatListener;
import runtime.AbstractFunction;
import runtime.Checks;

import math.MathUtils;

public final class StateOrCameraMapper extends AbstractFunction implements FloatListener {
    /**
     * Used as the value written into the snapshot copies, or as the target aspect ratio for camera
     * sizes.
     */
    public final float level;
    public final int kind;

    public StateOrCameraMapper(float level, int kind) {
        super();
        this.kind = kind;
        this.level = level;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                // Copies the snapshot with the "speaking" string, a true flag and level; the two
                // trailing ints select which positional arguments are applied.
                DaniUiSnapshot it = (DaniUiSnapshot) obj;
                Checks.parameterNotNull("it", it);
                return DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, "speaking", false, true, 0, 0, null, null, this.level, 0, null, null, null, null, 
                    false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, 
                    null, -17025, 8191);
            }
            case 1: {
                DaniUiSnapshot it = (DaniUiSnapshot) obj;
                Checks.parameterNotNull("it", it);
                // A snapshot that is already speaking is returned unchanged; otherwise the copy
                // carries only the new level.
                return it.isSpeaking
                        ? it
                        : DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, this.level, 0, null, null, null, null, 
                    false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, 
                    null, -16385, 8191);
            }
            case 2: {
                DaniUiSnapshot it = (DaniUiSnapshot) obj;
                Checks.parameterNotNull("it", it);
                // Like kind 0, but it also passes an empty string and uses a different selection
                // mask.
                return DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, "speaking", false, true, 0, 0, null, "", this.level, 0, null, null, null, null, 
                    false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, 
                    null, -25217, 8191);
            }
            case 3: {
                DaniUiSnapshot it = (DaniUiSnapshot) obj;
                Checks.parameterNotNull("it", it);
                // Builds the same copy as kind 2.
                return DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, "speaking", false, true, 0, 0, null, "", this.level, 0, null, null, null, null, 
                    false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, 
                    null, -25217, 8191);
            }
            default: {
                // Distance of the camera size's aspect ratio from the requested one.
                Camera.Size size = (Camera.Size) obj;
                Checks.parameterNotNull("it", size);
                // Long side over short side, with the divisor raised to at least 1, minus level;
                // for example, 640x480 against level 1.7778 gives about 0.444, 1920x1080 gives
                // about 0, and a 0x0 size gives level itself.
                return Math.abs(((float) Math.max(size.width, size.height)) / MathUtils.atLeast((float) Math.min(size.width, size.height), 1.0f) - this.level);
            }
        }
    }
}
