/*
 * Custom switch that draws a rounded track and a round thumb. Their colors and the thumb position
 * follow progress, from 0 for off to 1 for on. setChecked updates checked, then either sets
 * progress directly or animates it over 170 ms through AnimatorUpdater, and can notify the
 * listener; onDraw reads progress on every frame. Clicks go to ToggleClickListener2. The view
 * always measures as 42 by 24 dp.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import common.ThemeColors;
import functions.FloatListener;
import math.MathUtils;
import runtime.Checks;
import runtime.LambdaBase;

/// Переключатель с анимированным треком и ползунком.
public final class ToggleSwitchView2 extends View {
  public boolean checked;
  public final Paint thumbPaint;
  public ValueAnimator animator;
  public final RectF trackRect;
  public final int thumbOffColor;
  public final int thumbOnColor;
  public final Paint trackPaint;
  public final int trackOffColor;
  public final int trackOnColor;
  public LambdaBase listener;
  /**
   * Thumb position between 0 and 1. It matches checked after a jump, moves during an animation,
   * and is clamped when drawn.
   */
  public float progress;
  public ToggleSwitchView2(Context context, boolean checked) {
    super(context);
    this.checked = checked;
    // Starts with the thumb already at the end that matches the initial state.
    this.progress = checked ? 1.0f : 0.0f;
    this.trackRect = new RectF();
    this.trackPaint = new Paint(1);
    trackPaint.setStyle(Paint.Style.FILL);
    this.thumbPaint = new Paint(1);
    thumbPaint.setStyle(Paint.Style.FILL);
    // Colors are chosen once, at construction, from the current theme; later theme changes do not
    // update these final fields.
    boolean dark = ThemeColors.isDark(context);
    this.trackOffColor = dark ? -14801872 : -3418655;
    this.trackOnColor = dark ? -13058568 : -16612153;
    this.thumbOffColor = dark ? -7035976 : -10193781;
    this.thumbOnColor = dark ? -16316403 : -1;
    setClickable(true);
    setFocusable(true);
    setOnClickListener(new ToggleClickListener2(this, 1));
  }
  /**
   * Blends each ARGB channel linearly with the ratio clamped to 0..1. Example: a channel going
   * from 0 to 255 at ratio 0.5 gives 127.5 before rounding.
   */
  public static int blendColor(int color1, int color2, float ratio) {
    float t = MathUtils.clamp(ratio, 0.0f, 1.0f);
    int a = (MathUtils.round((Color.alpha(color2) - Color.alpha(color1)) * t + Color.alpha(color1)));
    int r = (MathUtils.round((Color.red(color2) - Color.red(color1)) * t + Color.red(color1)));
    int g = (MathUtils.round((Color.green(color2) - Color.green(color1)) * t + Color.green(color1)));
    return Color.argb(a, r, g, MathUtils.round((Color.blue(color2) - Color.blue(color1)) * t + Color.blue(color1)));
  }
  public final void setChecked(boolean checked, boolean animated, boolean notifyListener) {
    ValueAnimator running;
    // Runs when the state changes, or when it is unchanged but an animation is still running; in
    // that case the move restarts toward the same target.
    if (this.checked == checked && (running = animator) != null && running.isRunning() || this.checked != checked) {
      this.checked = checked;
      float toValue = checked ? 1.0f : 0.0f;
      ValueAnimator running2 = animator;
      // Cancels the old animator first so two animators never write progress at the same time.
      if (running2 != null) {
        running2.cancel();
      }
      // Without animation, or before the view is attached, progress jumps to the end value and a
      // single redraw is requested.
      if (!animated || !isAttachedToWindow()) {
        progress = toValue;
        invalidate();
      } else {
        ValueAnimator anim = ValueAnimator.ofFloat(progress, toValue);
        anim.setDuration(170L);
        anim.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
        anim.addUpdateListener(new AnimatorUpdater(this, 3));
        anim.start();
        // Kept so that a later setChecked can cancel it.
        animator = anim;
      }
      // With notifyListener set, the listener receives the state after the change.
      if (notifyListener) {
        FloatListener l = (FloatListener) listener;
        if (l != null) l.invoke(this.checked);
      }
    } else if (notifyListener) {
      FloatListener l = (FloatListener) listener;
      if (l != null) l.invoke(this.checked);
    }
  }
  @Override
  public final void onDraw(Canvas canvas) {
    Checks.checkParamNotNull("canvas", canvas);
    float width = getWidth(), height = getHeight();
    if (width <= 0.0f || height <= 0.0f) return;
    float progress = MathUtils.clamp(this.progress, 0.0f, 1.0f);
    trackRect.set(0.0f, 0.0f, width, height);
    // Half the height as corner radius gives a pill-shaped track with fully round ends.
    float cornerRadius = height * 0.5f;
    trackPaint.setColor(blendColor(trackOffColor, trackOnColor, progress));
    canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);
    // The thumb is inset 3 dp from each edge, and its centre moves from startX at progress 0 to
    // endX at 1. Example: density 2 and 84x48 px give inset 6 and radius 18, so x runs from 24 to
    // 60.
    float inset = getResources().getDisplayMetrics().density * 3.0f;
    float radius = (height - inset * 2.0f) * 0.5f;
    float startX = inset + radius;
    float endX = width - inset - radius;
    thumbPaint.setColor(blendColor(thumbOffColor, thumbOnColor, progress));
    canvas.drawCircle(startX + (endX - startX) * progress, cornerRadius, radius, thumbPaint);
  }
  @Override
  public final void onMeasure(int widthSpec, int heightSpec) {
    // Ignores the measure specs; the size is fixed at 42x24 dp converted to pixels and rounded.
    setMeasuredDimension(MathUtils.round(getResources().getDisplayMetrics().density * 42.0f), MathUtils.round(getResources().getDisplayMetrics().density * 24.0f));
  }
}
