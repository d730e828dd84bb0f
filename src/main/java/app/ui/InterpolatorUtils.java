/*
 * Shared animation helpers: fixed easing curves, a touch listener that scales a pressed view, and
 * two color functions on packed ARGB ints. Every method is static and reads no shared state, so
 * they can be called from anywhere.
 */
package app.ui;

import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import androidx.media3.common.SharedHelpers;

import math.MathUtils;

import runtime.Checks;

public abstract class InterpolatorUtils {
    /**
     * Cubic Bezier control points x1, y1, x2, y2; with y1 at 1.0 these ease-out curves rise fast
     * and settle slowly.
     */
    public static final PathInterpolator PATH_EASE_OUT = new PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f);
    public static final PathInterpolator PATH_EASE_OUT_FAST = new PathInterpolator(0.2f, 1.0f, 0.3f, 1.0f);
    /**
     * Starts slowly and reaches full speed at the end.
     */
    public static final PathInterpolator PATH_EASE_IN = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);
    public static final PathInterpolator PATH_EASE_OUT_SOFT = new PathInterpolator(0.25f, 1.0f, 0.5f, 1.0f);
    /**
     * Higher tension overshoots further past the end value before settling back.
     */
    public static final OvershootInterpolator OVERSHOOT_LOW = new OvershootInterpolator(0.75f);
    public static final OvershootInterpolator OVERSHOOT_HIGH = new OvershootInterpolator(1.35f);

    /**
     * Replaces any touch listener already set on the view.
     */
    public static void attachPressScale(View view, float pressedScale) {
        Checks.checkNotNullParameter("view", view);
        view.setOnTouchListener(new PressScaleListener(pressedScale));
    }

    public static int blendColor(int startColor, int endColor, float progress) {
        // Progress outside 0..1 is clamped first. Each channel is then split out by shift and
        // mask, and the unsigned shift keeps alpha from going negative when the top bit is set.
        float fraction = MathUtils.clamp(progress, 0.0f, 1.0f);
        int startAlpha = (startColor >>> 24) & 255;
        int endAlpha = (endColor >>> 24) & 255;
        int startRed = (startColor >>> 16) & 255;
        int endRed = (endColor >>> 16) & 255;
        int startGreen = (startColor >>> 8) & 255;
        int endGreen = (endColor >>> 8) & 255;
        int startBlue = startColor & 255;
        int endBlue = endColor & 255;
        int alpha = SharedHelpers.clampedScaled(endAlpha - startAlpha, fraction, startAlpha, 0, 255);
        int red = SharedHelpers.clampedScaled(endRed - startRed, fraction, startRed, 0, 255);
        int green = SharedHelpers.clampedScaled(endGreen - startGreen, fraction, startGreen, 0, 255);
        int blue = SharedHelpers.clampedScaled(endBlue - startBlue, fraction, startBlue, 0, 255);
        // The four channels are repacked in ARGB order.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static int withAlpha(float alpha, int color) {
        float clamped = MathUtils.clamp(alpha, 0.0f, 1.0f);
        // Scales the color's existing alpha instead of replacing it and keeps the RGB bits under
        // the 0xFFFFFF mask; for example, alpha 200 with factor 0.5 rounds to 100.
        return (MathUtils.clamp(MathUtils.roundToInt(clamped * ((color >>> 24) & 255)), 0, 255) << 24) | (color & 16777215);
    }
}
