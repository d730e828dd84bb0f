package androidx.media3.exoplayer.source.mediaparser;

import android.graphics.RenderNode;
import android.os.VibrationEffect;
import android.view.Window;

/**
 * API 29+ wrappers: render nodes for the edge blur, system-bar contrast and the tick vibration.
 */
public final class a_2 {
    /** API 31 marker called before each node is created. It has nothing to do. */
    public static void l() {
    }

    /** The node that records the children. */
    public static RenderNode g() {
        return new RenderNode("content");
    }

    /** The node that draws the blurred copy. */
    public static RenderNode y() {
        return new RenderNode("blur");
    }

    public static void r(RenderNode n, int w, int h) {
        n.setPosition(0, 0, w, h);
    }

    public static void t(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void z(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /** The light tick; NotificationHelper.tickVibration is the API 26 to 28 equivalent. */
    public static VibrationEffect i() {
        return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
    }
}
