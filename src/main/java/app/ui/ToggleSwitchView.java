/*
 * Custom switch drawn on a canvas as a rounded track and a circular thumb. Their colours and the
 * thumb position follow a progress value from 0 (off) to 1 (on). setChecked changes the state and,
 * when the view is attached, animates progress over 175 ms with an AnimatorUpdater listener;
 * otherwise it jumps straight to the end value. onDraw reads progress on each draw. A
 * ToggleClickListener handles taps, and onCheckedChange, if set, receives the checked value.
 */
package app.ui;

import common.ThemeColors;
import math.MathUtils;
import runtime.Checks;

public final class ToggleSwitchView extends android.view.View {
    public boolean checked;
    /**
     * Sets the thumb position and colour mix, 0 for off and 1 for on; it lags behind checked while
     * an animation runs.
     */
    public float progress;
    /**
     * The last animation started, kept so that a new change or a detach can cancel it.
     */
    public android.animation.ValueAnimator animator;
    public ToggleCallback onCheckedChange;

    public final android.graphics.RectF trackRect = new android.graphics.RectF();
    public final android.graphics.Paint trackPaint;
    public final android.graphics.Paint thumbPaint;
    public final int trackOffColor;
    public final int trackOnColor;
    public final int thumbOffColor;
    public final int thumbOnColor;

    public ToggleSwitchView(android.app.Activity context, boolean checked) {
        super(context);
        this.checked = checked;
        this.progress = checked ? 1f : 0f;

        this.trackPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setStyle(android.graphics.Paint.Style.FILL);

        this.thumbPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.thumbPaint.setStyle(android.graphics.Paint.Style.FILL);

        boolean dark = ThemeColors.isDark(context);
        // Colours are chosen once, at construction, from ThemeColors.isDark. A later change of that value
        // needs a new view.
        this.trackOffColor = dark ? 0xFF1E2430 : 0xFFCBD5E1;
        this.trackOnColor = dark ? 0xFF38BDF8 : 0xFF0284C7;
        this.thumbOffColor = dark ? 0xFF94A3B8 : 0xFF64748B;
        this.thumbOnColor = dark ? 0xFF07080D : 0xFFFFFFFF;

        setClickable(true);
        setFocusable(true);
        setOnClickListener(new ToggleClickListener(this, 1));
    }

    public final void setChecked(boolean isChecked, boolean notify) {
        // Work is done when the state changes or an animation is still running, so a repeat call
        // mid-animation restarts it toward the target from the current progress.
        if (this.checked != isChecked || (this.animator != null && this.animator.isRunning())) {
            this.checked = isChecked;
            float targetProgress = isChecked ? 1f : 0f;

            android.animation.ValueAnimator a = this.animator;
            // Cancelling first stops two animations from driving progress at the same time.
            if (a != null) a.cancel();

            // A detached view is not drawing, so progress is set directly instead of being
            // animated.
            if (isAttachedToWindow()) {
                // Starting from the current progress rather than 0 or 1 lets a reversal mid-way
                // continue from where the thumb is.
                android.animation.ValueAnimator newAnim = android.animation.ValueAnimator.ofFloat(this.progress, targetProgress);
                newAnim.setDuration(175L);
                newAnim.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
                newAnim.addUpdateListener(new AnimatorUpdater(this, 4));
                newAnim.start();
                this.animator = newAnim;
            } else {
                this.progress = targetProgress;
                invalidate();
            }

            // The callback fires as soon as the state is set, while the animation may still be
            // running.
            if (notify && this.onCheckedChange != null) {
                this.onCheckedChange.invoke(this.checked);
            }
        } else if (notify && this.onCheckedChange != null) {
            this.onCheckedChange.invoke(this.checked);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        if (this.animator != null) {
            this.animator.cancel();
            // Progress snaps to the checked value so a reattached view draws at its end state.
            this.progress = this.checked ? 1f : 0f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed at 44 by 25 dp and ignores the measure specs; at density 2 that is 88
        // by 50 px.
        int width = MathUtils.roundToInt(44f * getContext().getResources().getDisplayMetrics().density);
        int height = MathUtils.roundToInt(25f * getContext().getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(android.graphics.Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        float viewW = (float) getWidth();
        float viewH = (float) getHeight();

        // Nothing is drawn before the view has a size.
        if (viewW <= 0f || viewH <= 0f) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        float radius = viewH * 0.5f;
        this.trackRect.set(0f, 0f, viewW, viewH);

        this.trackPaint.setColor(InterpolatorUtils.blendColor(this.trackOffColor, this.trackOnColor, this.progress));
        canvas.drawRoundRect(this.trackRect, radius, radius, this.trackPaint);

        float thumbMargin = 3.1f * density;
        // The thumb fills the height minus a 3.1 dp margin at top and bottom. For example, 50 px
        // tall at density 2 gives a 6.2 px margin and a 37.6 px diameter.
        float thumbDiameter = viewH - (2.0f * thumbMargin);
        float thumbRadius = thumbDiameter * 0.5f;
        
        float startCenterX = thumbMargin + thumbRadius;
        float endCenterX = viewW - thumbMargin - thumbRadius;
        
        // The thumb moves linearly between the two end centres. For example, at width 88 and
        // progress 0.5, start is 6.2+18.8 = 25, end is 88-25 = 63, and the centre is 44.
        float thumbCenterX = startCenterX + ((endCenterX - startCenterX) * this.progress);
        float thumbCenterY = viewH * 0.5f;

        this.thumbPaint.setColor(InterpolatorUtils.blendColor(this.thumbOffColor, this.thumbOnColor, this.progress));
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, this.thumbPaint);
    }
}
