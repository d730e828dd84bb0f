package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A view that pops in and shrinks away. scale is applied around the centre when drawing;
 * offsetY is mirrored into translationY by the two update listeners (SlideUpdateListener on
 * enter, FadeSlideUpdateListener on exit), which also set the alpha. Subclasses draw in
 * onDrawContent.
 */
public class AnimatedView extends View {
    public float scale;
    public float offsetY;
    public ValueAnimator animator;

    public AnimatedView(Context context) {
        super(context);
        this.scale = 1.0f;
        this.offsetY = 0.0f;
    }

    /**
     * Enter: the scale overshoots from startScale to 1, the view slides from startY to 0 and
     * fades in from startAlpha. The listener applies its own curves, so the animator runs linearly.
     */
    public final void animateEnter(float startScale, float startY, float startAlpha, long durationMs) {
        cancelAnimation();
        this.scale = startScale;
        this.offsetY = startY;
        setTranslationY(startY);
        setAlpha(startAlpha);
        ValueAnimator enter = ValueAnimator.ofFloat(0.0f, 1.0f);
        enter.setDuration(durationMs);
        enter.setInterpolator(new LinearInterpolator());
        enter.addUpdateListener(new SlideUpdateListener(this, startScale, startY, startAlpha));
        this.animator = enter;
        enter.start();
    }

    /**
     * Exit after startDelayMs: the scale falls from its current value toward 0.15, the view
     * slides from its current offset to endY and fades out from its current alpha. onEnd may be
     * null.
     */
    public final void animateExit(float endY, long startDelayMs, long durationMs, Animator.AnimatorListener onEnd) {
        cancelAnimation();
        ValueAnimator exit = ValueAnimator.ofFloat(0.0f, 1.0f);
        exit.setStartDelay(startDelayMs);
        exit.setDuration(durationMs);
        exit.setInterpolator(new LinearInterpolator());
        exit.addUpdateListener(new FadeSlideUpdateListener(this, this.scale, this.offsetY, endY, getAlpha()));
        if (onEnd != null) {
            exit.addListener(onEnd);
        }
        this.animator = exit;
        exit.start();
    }

    /** Stops a running enter or exit where it is. */
    public final void cancelAnimation() {
        ValueAnimator running = this.animator;
        this.animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float scale = this.scale;
        if (scale == 1.0f) {
            onDrawContent(canvas);
            return;
        }
        int saved = canvas.save();
        canvas.scale(scale, scale, getWidth() * 0.5f, getHeight() * 0.5f);
        onDrawContent(canvas);
        canvas.restoreToCount(saved);
    }

    /** The content, drawn at scale 1; the default draws nothing. */
    public void onDrawContent(Canvas canvas) {
    }
}
