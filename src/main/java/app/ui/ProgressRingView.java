/*
 * Draws an animated percentage ring whose state lives in public fields: progress and failed are
 * read in onDraw, which both advances displayedProgress and paints from it. Each frame computes a
 * time step from SystemClock uptime, moves the displayed value toward the target, and calls
 * postInvalidateOnAnimation while a gap remains and the view is shown, so drawing drives its own
 * animation loop. A lastFrameTime of 0 marks that no animation is in flight.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import com.cysarel.standalone.MainActivity;
import math.MathUtils;

/**
 * Circular progress ring with a centered percentage label.
 * displayedProgress eases toward progress; when failed the ring is full and the label is "!".
 */
public final class ProgressRingView extends View {

    public float progress;
    public float displayedProgress;
    public boolean failed;
    /**
     * Uptime of the previous animated frame; 0 makes the next frame use the 16 ms default step.
     */
    public long lastFrameTime;

    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint arcPaint;
    public final Paint textPaint;
    public final RectF arcRect = new RectF();
    public final float density;

    public ProgressRingView(MainActivity activity) {
        super(activity);
        density = getResources().getDisplayMetrics().density;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#8A120C0F"));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.1f * density);
        strokePaint.setColor(Color.parseColor("#36FFDEC6"));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(3.3f * density);
        arcPaint.setColor(Color.parseColor("#FB9E58"));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11.6f, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.parseColor("#FAF5F2"));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // No drawing until layout gives the view a nonzero size.
        if (w <= 0 || h <= 0) return;

        long now = SystemClock.uptimeMillis();
        // The first frame after a reset assumes 16 ms; later frames use the elapsed milliseconds
        // passed through MathUtils.clampLong with bounds 1 and 64.
        float dt = lastFrameTime > 0
                ? (float) MathUtils.clampLong(now - lastFrameTime, 1L, 64L) / 1000f
                : 0.016f;
        lastFrameTime = now;
        if (!failed) {
            float gap = progress - displayedProgress;
            if (gap > 0.12f) {
                // Eases by 14 times dt of the gap, with a floor of 28 percent per second: at dt
                // 0.016 a gap of 50 steps 11.2 and a gap of 1 steps 0.448; the min below prevents
                // overshoot.
                float step = Math.max(gap * Math.min(1f, 14f * dt),
                        28f * dt);
                displayedProgress = Math.min(progress, displayedProgress + step);
                // Without another frame request the ease stops until something else redraws the
                // view.
                if (isShown()) postInvalidateOnAnimation();
            } else {
                displayedProgress = progress; // small or negative gap: snap to the target
                lastFrameTime = 0L;
            }
        } else {
            displayedProgress = 100f;
            lastFrameTime = 0L;
        }

        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float insetPx = 3.2f * density;
        // Half the shorter side minus the inset, kept at least 4 px.
        float radius = MathUtils.coerceAtLeast(Math.min(w, h) * 0.5f - insetPx, 4.0f);

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // filled disc + faint ring
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawOval(arcRect, strokePaint);

        // progress arc: sweep = 3.6° per percent (maps 100% to the full 360°)
        float sweep = MathUtils.coerceIn(displayedProgress, 0f, 100f) * 3.6f;
        // Sweeps of 0.5 degrees or less, under about 0.14 percent, draw no arc.
        if (sweep > 0.5f) {
            canvas.drawArc(arcRect, -90f, sweep, false, arcPaint);
        }

        // text: 0..100% centered, or "!" when failed
        String label = failed ? "!" : MathUtils.coerceIn(MathUtils.roundToInt(displayedProgress), 0, 100) + "%";
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this centers the text box on cy; ascent -12
        // and descent 3 give a baseline 4.5 px below cy.
        float baseline = cy - (fm.ascent + fm.descent) * 0.5f;
        canvas.drawText(label, cx, baseline, textPaint);
    }
}
