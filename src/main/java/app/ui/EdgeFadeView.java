/*
 * Non-interactive view that fills itself with one color whose alpha follows a vertical curve;
 * onSizeChanged rebuilds the 17-stop gradient shader, and onDraw only fills the bounds with it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;
import runtime.Checks;

public final class EdgeFadeView extends View {

    public final int color;

    public final boolean fadeIn;

    /**
     * Multiplies the curve before clamping to 0..1, so values above 1 widen the fully opaque
     * region.
     */
    public final float intensity;

    public final Paint fadePaint;

    public EdgeFadeView(MainActivity activity, int color, boolean fadeIn, float intensity) {
        super(activity);
        this.color = color;
        this.fadeIn = fadeIn;
        this.intensity = intensity;
        Paint fadePaint = new Paint(5);
        fadePaint.setDither(true);
        this.fadePaint = fadePaint;
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Checks.checkParam("canvas", canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.fadePaint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            int[] colors = new int[17];
            float[] stops = new float[17];
            // Only the color's RGB is kept; its own alpha is replaced by the computed curve.
            int base = this.color & 16777215;
            for (int step = 0; step < 17; step++) {
                // Cosine falloff: strongest at the top when fading in, at the bottom otherwise.
                float stopPos = ((float) step) / 16.0f;
                stops[step] = stopPos;
                if (!this.fadeIn) {
                    stopPos = 1.0f - stopPos;
                }
                double cosine = MathUtils.clampDouble((0.5d * Math.cos(stopPos * 3.141592653589793d)) + 0.5d, 0.0d, 1.0d);
                // Example at stop 8 of 16: stopPos 0.5 gives cosine 0.5, and 0.5^1.65 ≈ 0.319, so
                // intensity 1 gives alpha round(81.3) = 81; at stopPos 0 the alpha is the
                // intensity itself, clamped.
                float alpha = MathUtils.clampFloat((float) (Math.pow(cosine, 1.65d) * ((double) this.intensity)), 0.0f, 1.0f);
                // The stop where stopPos reaches 1 is set to alpha 0, so the weak end is fully
                // transparent.
                colors[step] = MathUtils.clampInt(MathUtils.roundToInt((stopPos >= 0.999f ? 0.0f : alpha) * 255.0f), 0, 255) << 24 | base;
            }
            this.fadePaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, MathUtils.max((float) h, 1.0f), colors, stops, Shader.TileMode.CLAMP));
        }
    }
}
