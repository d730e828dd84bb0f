/*
 * Draws a rounded-rectangle card with a border and an animated sweep-gradient glow along its edge.
 * The glow has two sources. First, setActive drives a continuous rotation that fades in and out
 * through progress; draw advances it by frame time and keeps requesting frames until the fade
 * ends. Second, when that glow is idle, an external animator can set sweepPhase between 0 and 1
 * for a single sweep. setAlpha and setColorFilter affect only the fill and border, not the glow.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import math.MathUtils;
import runtime.Checks;

public final class SweepSpinnerDrawable extends Drawable {
    public ValueAnimator animator;
    /**
     * Switches the border to its highlight color on the next draw; setting it does not invalidate
     * by itself.
     */
    public boolean highlighted;
    public final View hostView;
    public final boolean isDark;
    public final float radius;
    public final float strokeWidth;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint glowPaint;
    public final RectF bounds;
    public final Matrix matrix;
    public final SweepGradient gradient;
    /**
     * Position of the one-shot sweep. Values outside 0 to 1, such as the default -1, draw no
     * sweep.
     */
    public float sweepPhase = -1.0f;
    /**
     * Fade level of the active glow, from 0 to 1; at 0.004 or below the fade counts as finished.
     */
    public float progress = 0.0f;
    /**
     * Rotation of the active glow in degrees, kept in [0, 360).
     */
    public float angle = 0.0f;
    public boolean active = false;
    /**
     * Uptime of the previous animated frame; 0 means the glow was idle.
     */
    public long lastFrameTime = 0;
    private int strokeAlpha = 255;

    public SweepSpinnerDrawable(View hostView, float radius, float strokeWidth, boolean isDark) {
        Checks.checkNotNullParameter("hostView", hostView);
        this.hostView = hostView;
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.isDark = isDark;
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isDark ? Color.parseColor("#F0171215") : Color.argb(246, 255, 255, 255));
        this.fillPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(strokeWidth);
        this.strokePaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.STROKE);
        // The glow stroke is 15% wider than the border and drawn on the same rectangle, so it
        // covers the border.
        paint3.setStrokeWidth(strokeWidth * 1.15f);
        this.glowPaint = paint3;
        this.bounds = new RectF();
        this.matrix = new Matrix();
        // Centered at the origin; draw rotates it and moves it to the bounds center through the
        // local matrix. The first two stops share a color, so the band from 0 to 0.48 is flat and
        // all color changes fall in the second half of the turn.
        this.gradient = new SweepGradient(0.0f, 0.0f, isDark ? new int[]{Color.parseColor("#18FFDEC6"), Color.parseColor("#18FFDEC6"), Color.parseColor("#98FBBF24"), Color.parseColor("#EBFEF3C7"), Color.parseColor("#FFFFFFFF"), Color.parseColor("#EBFEF3C7"), Color.parseColor("#CCFB9E58"), Color.parseColor("#18FFDEC6")} : new int[]{Color.parseColor("#18CBD5E1"), Color.parseColor("#18CBD5E1"), Color.parseColor("#AA0369A1"), Color.parseColor("#E81D4ED8"), Color.parseColor("#FF6D28D9"), Color.parseColor("#E8F97316"), Color.parseColor("#BBE11D48"), Color.parseColor("#18CBD5E1")}, new float[]{0.0f, 0.48f, 0.63f, 0.74f, 0.8f, 0.86f, 0.94f, 1.0f});
    }

    /**
     * A change of state resets lastFrameTime, so the first step measures from now. With no change,
     * another frame is requested only if the glow is on or still fading.
     */
    public final void setActive(boolean enabled) {
        if (this.active != enabled) {
            this.active = enabled;
            this.lastFrameTime = SystemClock.uptimeMillis();
            this.hostView.postInvalidateOnAnimation();
        } else if (enabled || this.progress > 0.004f) {
            this.hostView.postInvalidateOnAnimation();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        Rect bounds = getBounds();
        Checks.checkNotNullExpressionValue("getBounds(...)", bounds);
        if (bounds.isEmpty()) {
            return;
        }
        // Inset by half the stroke so the border lies fully inside the bounds; e.g. bounds 0..100
        // with stroke 4 give a rectangle of 2..98.
        float halfStroke = this.strokeWidth * 0.5f;
        RectF rectF = this.bounds;
        rectF.set(bounds.left + halfStroke, bounds.top + halfStroke, bounds.right - halfStroke, bounds.bottom - halfStroke);
        canvas.drawRoundRect(rectF, this.radius, this.radius, this.fillPaint);
        Paint paint = this.strokePaint;
        paint.setColor(this.highlighted ? Color.parseColor(this.isDark ? "#4238BDF8" : "#541D4ED8") : this.isDark ? Color.parseColor("#2EFFDEC6") : -3418655);
        // Scales the color's own alpha by strokeAlpha; e.g. a color alpha of 200 with
        // setAlpha(128) gives 200 * 128 / 255 = 100.
        paint.setAlpha((paint.getAlpha() * this.strokeAlpha) / 255);
        canvas.drawRoundRect(rectF, this.radius, this.radius, paint);
        boolean isActive = this.active;
        SweepGradient sweepGradient = this.gradient;
        Paint paint2 = this.glowPaint;
        Matrix matrix = this.matrix;
        if (isActive || this.progress > 0.004f) {
            long uptimeMillis = SystemClock.uptimeMillis();
            // A zero lastFrameTime marks the first frame after idle, which uses a 16 ms step
            // instead of a measured gap.
            long last = this.lastFrameTime;
            // frame time in seconds, capped at 64 ms
            float dt = (last > 0 ? MathUtils.clampLong(uptimeMillis - last, 0L, 64L) : 16L) / 1000.0f;
            this.lastFrameTime = uptimeMillis;
            // Fades in over about 0.42 s and out over 0.68 s; at 16 ms per frame, progress rises
            // by about 0.038 per frame.
            float step = this.active ? dt / 0.42f : (-dt) / 0.68f;
            float eased = MathUtils.clampFloat(this.progress + step, 0.0f, 1.0f);
            this.progress = eased;
            // Turns 72 degrees per second, one full circle every 5 s, whatever the frame rate.
            this.angle = ((72.0f * dt) + this.angle) % 360.0f;
            // smoothstep of the fade progress
            int alpha = MathUtils.clamp(MathUtils.roundToInt(((3.0f - (eased * 2.0f)) * (eased * eased)) * 255.0f), 0, 255);
            // For example, progress 0.5 gives (3 - 1) * 0.25 * 255 = 127.5, which rounds to about
            // 128. Alphas of 2 or less are not drawn.
            if (alpha > 2) {
                // Rotate about the origin first, then translate, so the gradient center lands on
                // the bounds center.
                matrix.setRotate(this.angle, 0.0f, 0.0f);
                matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
                sweepGradient.setLocalMatrix(matrix);
                paint2.setShader(sweepGradient);
                paint2.setAlpha(alpha);
                canvas.drawRoundRect(rectF, this.radius, this.radius, paint2);
            }
            // Keep requesting frames while active or still fading. Once done, clear lastFrameTime
            // so the next start uses the 16 ms default step.
            if (this.active || this.progress > 0.004f) {
                this.hostView.postInvalidateOnAnimation();
            } else {
                this.lastFrameTime = 0L;
            }
        } else {
            float phase = this.sweepPhase;
            // Only reached when the active glow is idle. The sine fades the sweep in and out,
            // peaking at phase 0.5, while it turns one full circle; e.g. phase 0.25 gives sin(π/4)
            // ≈ 0.707, an alpha of about 180.
            if (0.0f <= phase && phase <= 1.0f) {
                int alpha2 = MathUtils.clamp(MathUtils.roundToInt(MathUtils.clampFloat((float) Math.sin(phase * 3.141592653589793), 0.0f, 1.0f) * 255.0f), 0, 255);
                if (alpha2 > 2) {
                    matrix.setRotate((this.sweepPhase * 360.0f) % 360.0f, 0.0f, 0.0f);
                    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
                    sweepGradient.setLocalMatrix(matrix);
                    paint2.setShader(sweepGradient);
                    paint2.setAlpha(alpha2);
                    canvas.drawRoundRect(rectF, this.radius, this.radius, paint2);
                }
            }
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // Reports PixelFormat.TRANSLUCENT, since the fill and glow colors can carry alpha.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        this.fillPaint.setAlpha(i);
        this.strokePaint.setAlpha(i);
        // Kept separately because draw resets the border color, and with it its alpha, on every
        // frame.
        this.strokeAlpha = i;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.fillPaint.setColorFilter(colorFilter);
        // The glow paint gets no filter, so the sweep keeps its own colors.
        this.strokePaint.setColorFilter(colorFilter);
    }
}
