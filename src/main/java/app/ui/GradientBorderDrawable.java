/*
 * Draws a rounded panel with a plain fill and outline, plus a sweep-gradient ring that fades in
 * while the owner marks it active and rotates with elapsed time. setActive drives progress through
 * animateTo's ValueAnimator. draw paints the ring while progress is above a small threshold and
 * calls scheduleFrame, which posts frameCallback on the host's animation timeline, with at most
 * one post queued. A separate pulse value, idle at -1, draws a sweep whose brightness follows a
 * sine arc. When the ring is inactive, progress is near zero and no pulse is set, maybeFinish
 * stops frames and invokes onFadeEnd.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

import androidx.media3.common.SharedHelpers;

import math.MathUtils;
import runtime.Checks;

public final class GradientBorderDrawable extends Drawable {
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint shaderPaint;
    public final float[] radii;
    public final Path path;
    public final RectF bounds;
    public final Matrix matrix;
    public final SweepGradient gradient;
    /**
     * Base time for the ring's rotation angle in draw.
     */
    public final long startTime;
    public ValueAnimator sweepAnimator;
    public ValueAnimator fadeAnimator;
    public boolean active;
    /**
     * Set while frameCallback is posted; scheduleFrame checks it and stopFrames clears it along
     * with the post.
     */
    public boolean frameScheduled;
    /**
     * Ring strength from 0 to 1; the 0.002 and 0.004 thresholds treat values just above zero as
     * off.
     */
    public float progress;
    /**
     * Negative means no pulse; draw renders only values from 0 to 1.
     */
    public float pulse;
    public final LinearLayout host;
    public final float strokeWidth;
    public final MainActionTask visibilityCheck;
    public final MainActionTask hideCallback;
    public final MainUiTask onFadeEnd;
    public final androidx.media3.exoplayer.analytics.v_2 frameCallback;
    public final AttachStateListener attachListener;

    public GradientBorderDrawable(LinearLayout host, float outerRadius, float innerRadius, float strokeWidth,
            MainActionTask visibilityCheck, MainActionTask hideCallback, MainUiTask onFadeEnd) {
        this.host = host;
        this.strokeWidth = strokeWidth;
        this.visibilityCheck = visibilityCheck;
        this.hideCallback = hideCallback;
        this.onFadeEnd = onFadeEnd;
        Context context = host.getContext();
        Checks.checkNotNullValue("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        boolean dark;
        if (theme.equals("dark")) {
            dark = true;
        } else {
            if (theme.equals("light")) {
                dark = false;
            } else {
                // The system night-mode bits in uiMode decide only when the stored theme is
                // neither "dark" nor "light".
                dark = (context.getResources().getConfiguration().uiMode & 48) == 32;
            }
        }
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark ? -15658214 : -1);
        this.fillPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(strokeWidth);
        paint2.setColor(dark ? 507035128 : -1906448);
        this.strokePaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(strokeWidth);
        this.shaderPaint = paint3;
        // Path corner radii come in x,y pairs starting at top-left and running clockwise, so only
        // the top-left corner gets outerRadius. With 24 and 8, top-left is 24 and the other three
        // corners are 8.
        this.radii = new float[]{outerRadius, outerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius};
        this.path = new Path();
        this.bounds = new RectF();
        this.matrix = new Matrix();
        // The gradient is centred at the origin so that draw's local matrix can rotate it and then
        // move it to the bounds' centre. Its stops keep a faint stretch from 0 to 0.5 before a
        // brighter band.
        this.gradient = new SweepGradient(0.0f, 0.0f, dark ? new int[]{Color.parseColor("#18FFDEC6"), Color.parseColor("#18FFDEC6"), Color.parseColor("#88FBBF24"), Color.parseColor("#D8FEF3C7"), -1, Color.parseColor("#D8FEF3C7"), Color.parseColor("#B8FB9E58"), Color.parseColor("#18FFDEC6")} : new int[]{Color.parseColor("#241D4ED8"), Color.parseColor("#241D4ED8"), Color.parseColor("#883B82F6"), Color.parseColor("#D81D4ED8"), Color.parseColor("#FF6D28D9"), Color.parseColor("#D8F97316"), Color.parseColor("#B8FB923C"), Color.parseColor("#241D4ED8")}, new float[]{0.0f, 0.5f, 0.64f, 0.74f, 0.8f, 0.86f, 0.94f, 1.0f});
        this.startTime = SystemClock.uptimeMillis();
        this.pulse = -1.0f;
        this.frameCallback = new androidx.media3.exoplayer.analytics.v_2(this, 8);
        this.attachListener = new AttachStateListener(this, 1);
        // From construction on, the host's attach and detach events reach attachListener.
        host.addOnAttachStateChangeListener(this.attachListener);
    }

    /**
     * Starts a fade from the current progress toward target, so a reversal partway through
     * continues from where it is. Any earlier fade animator is cancelled first, so two never run
     * at once.
     */
    public final void animateTo(float target, long duration) {
        ValueAnimator valueAnimator = this.fadeAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(this.progress, target);
        animator.setDuration(duration);
        animator.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.2f, 1.0f));
        animator.addUpdateListener(new SheetAnimatorListener(this, 0));
        animator.addListener(new AnimatorEndAction(this, target, 1));
        animator.start();
        // Kept so the next call can cancel it and setActive can check whether it is running.
        this.fadeAnimator = animator;
    }

    public final void stopFrames() {
        if (this.frameScheduled) {
            this.frameScheduled = false;
            this.host.removeCallbacks(this.frameCallback);
        }
    }

    /**
     * Finishes only when the ring is inactive, progress is at or below 0.002 and no pulse is
     * pending. It then snaps progress to exactly 0, stops the frame loop and notifies onFadeEnd.
     */
    public final void maybeFinish() {
        if (this.active || this.progress > 0.002f || this.pulse >= 0.0f) {
            return;
        }
        this.progress = 0.0f;
        stopFrames();
        this.onFadeEnd.invoke();
    }

    /**
     * No post is made while one is already queued or when shouldAnimate is false, so a hidden or
     * detached host does not keep the loop alive.
     */
    public final void scheduleFrame() {
        if (this.frameScheduled || !shouldAnimate()) {
            return;
        }
        this.frameScheduled = true;
        this.host.postOnAnimation(this.frameCallback);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        Path path = this.path;
        // An empty path means onBoundsChange found no room, so nothing is drawn.
        if (path.isEmpty()) {
            return;
        }
        canvas.drawPath(path, this.fillPaint);
        canvas.drawPath(path, this.strokePaint);
        Rect bounds = getBounds();
        Checks.checkNotNullValue("getBounds(...)", bounds);
        float exactCenterX = bounds.exactCenterX();
        float exactCenterY = bounds.exactCenterY();
        if (this.progress > 0.004f) {
            // The ring turns at 0.056 degrees per millisecond: after 2000 ms it sits at 112
            // degrees, and a full turn takes about 6.4 s.
            float uptimeMillis = ((float) (SystemClock.uptimeMillis() - this.startTime)) * 0.056f;
            Matrix matrix = this.matrix;
            matrix.setRotate(uptimeMillis % 360.0f, 0.0f, 0.0f);
            matrix.postTranslate(exactCenterX, exactCenterY);
            SweepGradient sweepGradient = this.gradient;
            sweepGradient.setLocalMatrix(matrix);
            Paint paint = this.shaderPaint;
            paint.setShader(sweepGradient);
            // The ring's alpha comes from progress on a 255 scale, clamped to 0..255.
            SharedHelpers.setClampedAlpha(this.progress, 255.0f, 0, 255, paint);
            canvas.drawPath(path, paint);
            // Drawing the ring requests the next frame, which keeps the rotation moving while
            // progress stays above 0.004.
            scheduleFrame();
        }
        float f2 = this.pulse;
        if (f2 >= 0.0f && f2 <= 1.0f) {
            // Pulse brightness is sin(pulse·π) scaled to 0..255. Pulse 0.5 gives 255, pulse 0.1
            // gives about 79, and pulse 0 or 1 gives 0.
            int iRound = MathUtils.clampInt(MathUtils.roundToInt(MathUtils.clampFloat((float) Math.sin(f2 * 3.141592653589793d), 0.0f, 1.0f) * 255.0f), 0, 255);
            // Passes with alpha 2 or less are skipped.
            if (iRound > 2) {
                // The pulse turns by its own value, one full turn across 0 to 1, with no link to
                // elapsed time.
                this.matrix.setRotate((this.pulse * 360.0f) % 360.0f, 0.0f, 0.0f);
                this.matrix.postTranslate(exactCenterX, exactCenterY);
                this.gradient.setLocalMatrix(this.matrix);
                this.shaderPaint.setShader(this.gradient);
                this.shaderPaint.setAlpha(iRound);
                canvas.drawPath(path, this.shaderPaint);
            }
        }
    }

    public final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
        } else {
            // A repeated active call restarts the fade-in only if progress is short of 0.999 and
            // no fade is running. Repeated inactive calls do nothing.
            if (active) {
                if (this.progress < 0.999f) {
                    ValueAnimator valueAnimator = this.fadeAnimator;
                    if (!(valueAnimator != null && valueAnimator.isRunning())) {
                        animateTo(1.0f, 420L);
                    }
                }
            }
            return;
        }
        LinearLayout view = this.host;
        if (active) {
            // Fade-in time scales with the distance left, with a 120 ms floor. From 0.5 it takes
            // 210 ms; from 0.9 the raw 42 ms is raised to 120 ms.
            animateTo(1.0f, MathUtils.atLeast((long) ((1.0f - this.progress) * 420.0f), 120L));
            view.invalidate();
            scheduleFrame();
            return;
        }
        // When almost nothing shows or the host is detached, there is no fade: progress drops to 0
        // at once, maybeFinish runs and hideCallback fires right away.
        if (this.progress <= 0.004f || !view.isAttachedToWindow()) {
            ValueAnimator valueAnimator2 = this.fadeAnimator;
            if (valueAnimator2 != null) {
                valueAnimator2.cancel();
            }
            this.progress = 0.0f;
            maybeFinish();
            view.invalidate();
            this.hideCallback.invoke();
            return;
        }
        // Otherwise the ring fades out over progress × 680 ms, with a 150 ms floor. From 1.0 that
        // is 680 ms; from 0.1 the raw 68 ms becomes 150 ms. hideCallback is not called on this
        // path.
        animateTo(0.0f, MathUtils.atLeast((long) (this.progress * 680.0f), 150L));
    }

    /**
     * True only while there is something to show (active, or progress above 0.002),
     * visibilityCheck agrees, and the host is attached, in a visible window, visible itself and
     * shown.
     */
    public final boolean shouldAnimate() {
        return (this.active || this.progress > 0.002f) && ((Boolean) this.visibilityCheck.invoke()).booleanValue() && this.host.isAttachedToWindow() && this.host.getWindowVisibility() == 0 && this.host.getVisibility() == 0 && this.host.isShown();
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void onBoundsChange(Rect rect) {
        Checks.checkNotNullParameter("bounds", rect);
        super.onBoundsChange(rect);
        // Insetting by half the stroke width keeps the centred stroke inside the bounds. With a 4
        // px stroke, a 100×60 rect becomes 96×56.
        float f2 = this.strokeWidth * 0.5f;
        RectF rectF = this.bounds;
        rectF.set(rect.left + f2, rect.top + f2, rect.right - f2, rect.bottom - f2);
        Path path = this.path;
        path.reset();
        // Bounds no larger than the stroke leave the path empty after reset, which draw treats as
        // nothing to paint.
        if (rectF.width() <= 0.0f || rectF.height() <= 0.0f) {
            return;
        }
        path.addRoundRect(rectF, this.radii, Path.Direction.CW);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        // shaderPaint's alpha is not set here because draw assigns it on every pass from progress
        // or the pulse.
        this.fillPaint.setAlpha(alpha);
        this.strokePaint.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.fillPaint.setColorFilter(colorFilter);
        this.strokePaint.setColorFilter(colorFilter);
        this.shaderPaint.setColorFilter(colorFilter);
    }
}
