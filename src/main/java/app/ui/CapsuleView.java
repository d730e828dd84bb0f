/*
 * Draws the voice capsule as a rounded pill with two round buttons and a hint line, and turns
 * touches into plus, prompt or mic callbacks or a swipe-down dismiss. State arrives as snapshots
 * from any thread through updateState, which keeps only the newest and posts one runnable;
 * applySnapshot then picks the hint and flags and invalidates. Three animators drive progress,
 * typingMorph and the enter or exit pair, and onDraw reads those fields. onDraw also records the
 * button centres and radius that targetAt uses, so hit testing depends on an earlier draw.
 * stopAnimations cancels all three animators before each enter or exit and on detach.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import common.ThemeColors;
import functions.AcceptCallback;
import functions.FloatListener;
import math.MathUtils;
import text.StringChecks;

/**
 * The voice capsule at the bottom of the main screen, the assistant activity and the overlay: a
 * pill with a "+" button on the left, the prompt area with a hint or the live state in the
 * middle, and the mic button on the right (it turns into a send button as typingMorph reaches
 * 1). A swipe down runs onSwipeDownDismiss. Each round button shows its word under its shape.
 *
 * progress 0..1 is the hand-over to the inline composer: the capsule fades out as it rises and
 * onProgress receives every value. expandProgress and collapseOffset carry the enter and exit
 * animations. Snapshots are applied on the UI thread through LayoutRunnable.
 */
public final class CapsuleView extends View {
    /**
     * 0 shows the capsule fully and 1 means the composer has taken over. onDraw uses 1 - progress
     * as the layer alpha and lifts the pill by progress * 12dp, and touches are refused from 0.999
     * up.
     */
    public float progress;
    public FloatListener onProgress;
    /**
     * onDraw clamps this to 0..1 before cross-fading the icons. At 0.5 and above the word under
     * the button changes from the mic word to the send word.
     */
    public float typingMorph;
    public FloatListener onTypingMorphUpdate;
    /**
     * Pill width factor from 0 (55% width) to 1 (full width). The constructor sets it to 1, so a
     * capsule that is never animated in still draws at full width.
     */
    public float expandProgress;
    /**
     * Pixels added to the pill's top, so a positive value moves it down.
     */
    public float collapseOffset;
    public boolean agRunning;
    public boolean floatingOverlayMode;
    public AcceptCallback onPlusClick;
    public AcceptCallback onSwipeDownDismiss;
    public AcceptCallback onPromptClick;
    public AcceptCallback onMicClick;
    /**
     * Written by updateState on any thread and read by applyPendingUpdate. Both access it only
     * while holding this view's monitor.
     */
    public DaniUiSnapshot pendingSnapshot;
    /**
     * True while a LayoutRunnable is queued, so a burst of updates posts at most one runnable at a
     * time.
     */
    public boolean updatePosted;
    public String hintText;
    /**
     * True when the hint differs from the idle hint. onDraw then uses the primary text colour
     * instead of the secondary one.
     */
    public boolean activeState;
    public boolean listening;
    /**
     * Kept in 0..1 by applySnapshot; it sets how far the listening ring reaches past the mic
     * button.
     */
    public float voiceLevel;
    public ValueAnimator stateAnimator;
    public ValueAnimator progressAnimator;
    public ValueAnimator morphAnimator;
    public final boolean dark;
    public final float density;
    public final int touchSlop;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final TextPaint hintPaint;
    public final Paint wordPaint;
    public final RectF pillRect;
    public final IconDrawable plusIcon;
    public final IconDrawable micIcon;
    public final IconDrawable sendIcon;
    /**
     * The four geometry fields below are written on every onDraw and read by targetAt. They stay 0
     * until the first draw.
     */
    public float plusCx;
    public float micCx;
    public float buttonCy;
    public float buttonRadius;
    public float downX;
    public float downY;
    /**
     * The target code from targetAt for the button being held. onDraw draws that button at 94% of
     * its radius, and 0 means nothing is pressed.
     */
    public int pressedTarget;
    /**
     * Set during a move once the drag qualifies as a swipe down. It is cleared on up and on
     * cancel.
     */
    public boolean swiped;

    public CapsuleView(Context context) {
        super(context);
        this.dark = ThemeColors.isDark(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.expandProgress = 1.0f;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is at least 1 px wide, even on low-density screens.
        this.strokePaint.setStrokeWidth(Math.max(1.0f, this.density));
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        this.hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.hintPaint.setTextSize(15.0f * scaled);
        this.wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.wordPaint.setTextAlign(Paint.Align.CENTER);
        this.wordPaint.setTextSize(8.0f * scaled);
        this.wordPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        this.pillRect = new RectF();
        // Icons are 14dp square, never smaller than 1 px, and their strokes are at least 1 px.
        int iconSize = Math.max(1, MathUtils.round(14.0f * this.density));
        float stroke = MathUtils.atLeast(1.8f * this.density, 1.0f);
        this.plusIcon = new IconDrawable(IconName.PLUS, ThemeColors.iconColor(this.dark), iconSize, stroke);
        // In the light theme -1 is opaque white, used for both the mic and send glyphs.
        int micIconColor = this.dark ? Color.parseColor("#07080D") : -1;
        this.micIcon = new IconDrawable(IconName.MIC, micIconColor, iconSize, stroke);
        this.sendIcon = new IconDrawable(IconName.ARROW_UP, micIconColor, iconSize, stroke);
        setClickable(true);
        setFocusable(true);
        setContentDescription(Localizer.text("H\u1ecfi Dani", "Ask Dani"));
        // Starts on the idle hint so the first draw has text before any snapshot arrives.
        this.hintText = idleHint();
    }

    public final void setFloatingOverlayMode(boolean floating) {
        if (this.floatingOverlayMode != floating) {
            this.floatingOverlayMode = floating;
            // Posts only on a real change. The mode alters both the measured height in onMeasure
            // and the side margin in onDraw.
            post(new LayoutRunnable(this, 0));
        }
    }

    public final void setOnPlusClick(AcceptCallback callback) {
        this.onPlusClick = callback;
    }

    public final void setOnSwipeDownDismiss(AcceptCallback callback) {
        this.onSwipeDownDismiss = callback;
    }

    public final void setOnPromptClick(AcceptCallback callback) {
        this.onPromptClick = callback;
    }

    public final void setOnMicClick(AcceptCallback callback) {
        this.onMicClick = callback;
    }

    public final FloatListener getOnTypingMorphUpdate() {
        return this.onTypingMorphUpdate;
    }

    public final void setOnTypingMorphUpdate(FloatListener listener) {
        this.onTypingMorphUpdate = listener;
    }

    /**
     * Takes a new state snapshot from any thread. Only the latest one is kept; it is applied on
     * the UI thread by one posted LayoutRunnable.
     */
    public final void updateState(DaniUiSnapshot snapshot) {
        // This lock is the same one applyPendingUpdate takes, so the snapshot and the flag change
        // together.
        synchronized (this) {
            this.pendingSnapshot = snapshot;
            // If a runnable is already queued it will pick up this newer snapshot. For example,
            // three updates before the UI thread runs apply only the third.
            if (!this.updatePosted) {
                this.updatePosted = true;
                post(new LayoutRunnable(this, 1));
            }
        }
    }

    /** The same as updateState. */
    public final void bindState(DaniUiSnapshot snapshot) {
        updateState(snapshot);
    }

    /** Applies the snapshot waiting on the capsule, if any (LayoutRunnable kind 1). */
    public static void applyPendingUpdate(CapsuleView capsule) {
        DaniUiSnapshot snapshot;
        synchronized (capsule) {
            // The flag is cleared inside the lock before applying. A snapshot that arrives while
            // applySnapshot runs then posts a fresh runnable instead of being lost.
            capsule.updatePosted = false;
            snapshot = capsule.pendingSnapshot;
            capsule.pendingSnapshot = null;
        }
        // A null passed to updateState, or an already consumed slot, applies nothing.
        if (snapshot != null) {
            capsule.applySnapshot(snapshot);
        }
    }

    /** The hint of an idle capsule: the live patch's text, else "Ask Dani". */
    public static String idleHint() {
        // The live patch is read on every call, so the idle hint follows patch changes without the
        // view being rebuilt.
        OrbState patch = LivePatchManager.currentPatch;
        String hint = patch != null ? patch.capsuleIdleHint : null;
        // A missing or blank patch hint falls back to the localized "Ask Dani".
        if (hint == null || StringChecks.isBlank(hint)) {
            return Localizer.text("H\u1ecfi Dani", "Ask Dani");
        }
        return hint;
    }

    public final void applySnapshot(DaniUiSnapshot snapshot) {
        this.agRunning = snapshot.agRunning;
        String state = snapshot.state;
        // The order of the checks sets the priority: listening, then thinking, then speaking, then
        // a running agent, then idle.
        boolean isListening = "listening".equals(state);
        String hint;
        if (isListening) {
            String transcript = snapshot.liveTranscript;
            // While listening, the live transcript replaces the hint whenever it has non-blank
            // text.
            hint = transcript != null && !StringChecks.isBlank(transcript) ? transcript : Localizer.text("\u0110ang nghe\u2026", "Listening\u2026");
        } else if ("thinking".equals(state)) {
            hint = Localizer.text("\u0110ang suy ngh\u0129\u2026", "Thinking\u2026");
        } else if (snapshot.isSpeaking || "speaking".equals(state)) {
            hint = Localizer.text("Dani \u0111ang n\u00f3i\u2026", "Dani is speaking\u2026");
        } else if (snapshot.agRunning) {
            String task = snapshot.agTask;
            hint = task != null && !StringChecks.isBlank(task) ? task : Localizer.text("Agent \u0111ang l\u00e0m vi\u1ec7c\u2026", "Agent is working\u2026");
        } else {
            hint = idleHint();
        }
        this.hintText = hint;
        this.listening = isListening;
        // This compares text, not state, so a hint that equals the idle text is drawn in the
        // secondary colour.
        this.activeState = !hint.equals(idleHint());
        this.voiceLevel = MathUtils.clamp(snapshot.voiceLevel, 0.0f, 1.0f);
        refresh();
    }

    public final void refresh() {
        invalidate();
    }

    /** Moves progress to target; every frame goes through AnimatorUpdater kind 1. */
    public final void animateProgress(float target, long durationMs) {
        // The running animator is cancelled first so two animators don't write progress at once.
        // The new one starts from the current value, so a reversal midway continues without a
        // jump.
        ValueAnimator running = this.progressAnimator;
        if (running != null) {
            running.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(this.progress, target);
        animator.setDuration(durationMs);
        animator.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
        animator.addUpdateListener(new AnimatorUpdater(this, 1));
        this.progressAnimator = animator;
        animator.start();
    }

    /** Morphs the mic button toward the send button (1) or back (0). */
    public final void animateTypingMorph(float target) {
        ValueAnimator running = this.morphAnimator;
        if (running != null) {
            running.cancel();
        }
        // Starts from the current morph, so quick typing and clearing reverses smoothly from
        // wherever the icons are.
        ValueAnimator animator = ValueAnimator.ofFloat(this.typingMorph, target);
        animator.setDuration(180L);
        animator.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
        animator.addUpdateListener(animation -> {
            this.typingMorph = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorEndAction(this, target, 0));
        this.morphAnimator = animator;
        animator.start();
    }

    /** Shows the capsule; animated, it grows and rises into place while fading in. */
    public final void animateIn(boolean animated) {
        // This also cancels any running progress or morph animation, not only a previous enter or
        // exit.
        stopAnimations();
        if (!animated) {
            this.expandProgress = 1.0f;
            this.collapseOffset = 0.0f;
            setTranslationY(0.0f);
            setAlpha(1.0f);
            refresh();
            return;
        }
        // The capsule starts 28dp below its place; at density 3 that is 84 px, shrinking to 0 as t
        // reaches 1.
        float startOffset = 28.0f * this.density;
        this.expandProgress = 0.0f;
        this.collapseOffset = startOffset;
        // Alpha is set to 0 before the animator starts, so the first frame does not flash at full
        // opacity.
        setAlpha(0.0f);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(320L);
        animator.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
        animator.addUpdateListener(animation -> {
            float t = (Float) animation.getAnimatedValue();
            this.expandProgress = t;
            this.collapseOffset = (1.0f - t) * startOffset;
            setAlpha(t);
            invalidate();
        });
        animator.addListener(new CollapseAnimatorListener(this));
        this.stateAnimator = animator;
        animator.start();
    }

    /** Shrinks, drops and fades the capsule, then runs onEnd unless the animation is cancelled. */
    public final void animateOut(AcceptCallback onEnd) {
        stopAnimations();
        float endOffset = 28.0f * this.density;
        // The current alpha is captured so an exit begun mid-fade-in fades from where it is.
        // Starting at 0.4, the alpha is 0.2 at t = 0.5.
        float startAlpha = getAlpha();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(220L);
        animator.setInterpolator(InterpolatorUtils.PATH_EASE_IN);
        animator.addUpdateListener(animation -> {
            float t = (Float) animation.getAnimatedValue();
            this.expandProgress = 1.0f - t;
            this.collapseOffset = t * endOffset;
            setAlpha((1.0f - t) * startAlpha);
            invalidate();
        });
        // With a null onEnd no listener is added and the animation only plays.
        if (onEnd != null) {
            animator.addListener(new ChainedAnimatorListener(this, onEnd));
        }
        this.stateAnimator = animator;
        animator.start();
    }

    public final void stopAnimations() {
        // Each field is cleared before its animator is cancelled, leaving the view with no
        // reference to a cancelled animator.
        ValueAnimator state = this.stateAnimator;
        this.stateAnimator = null;
        if (state != null) {
            state.cancel();
        }
        ValueAnimator progress = this.progressAnimator;
        this.progressAnimator = null;
        if (progress != null) {
            progress.cancel();
        }
        ValueAnimator morph = this.morphAnimator;
        this.morphAnimator = null;
        if (morph != null) {
            morph.cancel();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width constraint the capsule takes the screen width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // The height is 72dp, or 76dp as an overlay; at density 2 that is 144 or 152 px.
        // resolveSize still lets the parent's height spec win.
        int height = MathUtils.round((this.floatingOverlayMode ? 76.0f : 72.0f) * this.density);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // progress 1 gives alpha 0, and then nothing is drawn at all.
        float alpha = MathUtils.clamp(1.0f - this.progress, 0.0f, 1.0f);
        if (width <= 0.0f || height <= 0.0f || alpha <= 0.0f) {
            return;
        }
        float d = this.density;
        boolean dark = this.dark;
        float margin = (this.floatingOverlayMode ? 12.0f : 14.0f) * d;
        float pillHeight = 56.0f * d;
        // The full width is at least two pill heights, so both round buttons always fit side by
        // side.
        float fullWidth = Math.max(pillHeight * 2.0f, width - 2.0f * margin);
        // While collapsed the pill is a little over half as wide; it also rises with progress.
        float pillWidth = fullWidth * (0.55f + 0.45f * MathUtils.clamp(this.expandProgress, 0.0f, 1.0f));
        // At width 1080 and density 3 the margin is 42 and fullWidth is 996. With expandProgress 0
        // the pill is 547.8 wide and left is 266.1, keeping it centred.
        float left = (width - pillWidth) * 0.5f;
        // The pill is centred vertically, pushed down by collapseOffset and lifted by up to 12dp
        // as progress grows.
        float top = (height - pillHeight) * 0.5f + this.collapseOffset - this.progress * 12.0f * d;
        // An offscreen layer is used only when the capsule is translucent; otherwise a plain save
        // is enough. restoreToCount below matches either case.
        int saved = alpha < 1.0f ? canvas.saveLayerAlpha(0.0f, 0.0f, width, height, MathUtils.round(alpha * 255.0f)) : canvas.save();
        RectF pill = this.pillRect;
        pill.set(left, top, left + pillWidth, top + pillHeight);
        Paint fill = this.fillPaint;
        fill.setColor(dark ? Color.parseColor("#17131A") : -1);
        canvas.drawRoundRect(pill, pillHeight * 0.5f, pillHeight * 0.5f, fill);
        this.strokePaint.setColor(ThemeColors.borderColor(dark));
        canvas.drawRoundRect(pill, pillHeight * 0.5f, pillHeight * 0.5f, this.strokePaint);
        // Each button is inset 6dp inside the pill: a 56dp pill gives a 22dp radius.
        float radius = pillHeight * 0.5f - 6.0f * d;
        float cy = top + pillHeight * 0.5f;
        float plusCx = left + pillHeight * 0.5f;
        float micCx = left + pillWidth - pillHeight * 0.5f;
        // Stored for targetAt, so hit areas follow the animated pill position and width.
        this.plusCx = plusCx;
        this.micCx = micCx;
        this.buttonCy = cy;
        this.buttonRadius = radius;
        fill.setColor(ThemeColors.segmentColor(dark));
        canvas.drawCircle(plusCx, cy, this.pressedTarget == 1 ? radius * 0.94f : radius, fill);
        drawButtonContent(canvas, this.plusIcon, null, 0.0f, plusCx, cy, ClientEvents.buttonWord(IconName.PLUS), ThemeColors.iconColor(dark));
        int accent = Color.parseColor("#38BDF8");
        if (this.listening) {
            // The ring around the mic grows with the voice level.
            fill.setColor(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)));
            canvas.drawCircle(micCx, cy, radius + (2.0f + 4.0f * this.voiceLevel) * d, fill);
        }
        // The mic button uses the accent fill while listening or in the dark theme, and a fixed
        // colour otherwise.
        fill.setColor(this.listening || dark ? accent : -15788246);
        canvas.drawCircle(micCx, cy, this.pressedTarget == 3 ? radius * 0.94f : radius, fill);
        float morph = MathUtils.clamp(this.typingMorph, 0.0f, 1.0f);
        String micWord = morph >= 0.5f ? ClientEvents.buttonWord(IconName.ARROW_UP) : ClientEvents.buttonWord(IconName.MIC);
        // The word takes the mic icon's colour whether it shows the mic or the send word.
        drawButtonContent(canvas, this.micIcon, this.sendIcon, morph, micCx, cy, micWord, this.micIcon.color);
        float textLeft = plusCx + radius + 12.0f * d;
        float textRight = micCx - radius - 12.0f * d;
        // The hint is skipped when the buttons leave no room between them.
        if (textRight > textLeft) {
            TextPaint hintPaint = this.hintPaint;
            hintPaint.setColor(this.activeState ? ThemeColors.primaryText(dark) : ThemeColors.secondaryText(dark));
            CharSequence text = TextUtils.ellipsize(this.hintText, hintPaint, textRight - textLeft, TextUtils.TruncateAt.END);
            // Shifting by half of ascent plus descent centres the text's height on the buttons'
            // centre line.
            float baseline = cy - (hintPaint.ascent() + hintPaint.descent()) * 0.5f;
            canvas.drawText(text, 0, text.length(), textLeft, baseline, hintPaint);
        }
        canvas.restoreToCount(saved);
    }

    /** Draws a button's shape above its word; with a second icon the two cross-fade by mix. */
    private void drawButtonContent(Canvas canvas, IconDrawable first, IconDrawable second, float mix, float cx, float cy, String word, int wordColor) {
        float d = this.density;
        // The icon sits 5dp above centre, leaving room for the word drawn 12dp below centre.
        float iconCy = cy - 5.0f * d;
        int half = first.sizePx / 2;
        int left = MathUtils.round(cx) - half;
        int top = MathUtils.round(iconCy) - half;
        first.setBounds(left, top, left + first.sizePx, top + first.sizePx);
        // The alpha stays set on the shared drawable, so it is set on every draw; mix 0 gives full
        // opacity to the first icon.
        first.setAlpha(MathUtils.round((1.0f - mix) * 255.0f));
        first.draw(canvas);
        // The second icon is drawn only once mix is above 0, so at mix 0 only the first icon
        // shows.
        if (second != null && mix > 0.0f) {
            second.setBounds(left, top, left + second.sizePx, top + second.sizePx);
            second.setAlpha(MathUtils.round(mix * 255.0f));
            second.draw(canvas);
        }
        Paint paint = this.wordPaint;
        paint.setColor(wordColor);
        canvas.drawText(word, cx, cy + 12.0f * d, paint);
    }

    /** 1 the "+" button, 3 the mic button, 2 the prompt area, 0 outside the pill. */
    private int targetAt(float x, float y) {
        RectF pill = this.pillRect;
        // A touch outside the pill yields 0, and onTouchEvent then lets it pass.
        if (!pill.contains(x, y)) {
            return 0;
        }
        // Only the horizontal distance is checked, so the full pill height within 4dp beyond each
        // button's radius counts as that button.
        float reach = this.buttonRadius + 4.0f * this.density;
        if (Math.abs(x - this.plusCx) <= reach) {
            return 1;
        }
        if (Math.abs(x - this.micCx) <= reach) {
            return 3;
        }
        return 2;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Once the composer has taken over, the capsule no longer takes touches.
        if (this.progress >= 0.999f || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down outside the pill returns false, so the gesture goes to whatever lies
                // behind the capsule.
                int target = targetAt(x, y);
                if (target == 0) {
                    return false;
                }
                this.downX = x;
                this.downY = y;
                this.swiped = false;
                this.pressedTarget = target;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dy = y - this.downY;
                // A swipe needs more than 36dp downward travel that also exceeds the sideways
                // travel. Once set, it holds until up or cancel.
                if (dy > 36.0f * this.density && dy > Math.abs(x - this.downX)) {
                    this.swiped = true;
                }
                // Moving past the touch slop drops the press, so releasing after a drag does not
                // click.
                if (Math.abs(dy) > this.touchSlop || Math.abs(x - this.downX) > this.touchSlop) {
                    if (this.pressedTarget != 0) {
                        this.pressedTarget = 0;
                        invalidate();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // The target is read before being reset so the release can still act on it.
                int target = this.pressedTarget;
                this.pressedTarget = 0;
                invalidate();
                // A swipe takes precedence over any click, even when the finger rose over a
                // button.
                if (this.swiped) {
                    this.swiped = false;
                    AcceptCallback dismiss = this.onSwipeDownDismiss;
                    if (dismiss != null) {
                        dismiss.invoke();
                    }
                    return true;
                }
                // Target 0 here means the press was dropped by a drag, so nothing runs.
                if (target != 0) {
                    performClick();
                    runTarget(target);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears both the press and the swipe so the next gesture starts fresh.
                this.pressedTarget = 0;
                this.swiped = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        return super.performClick();
    }

    private void runTarget(int target) {
        try {
            // Any failure from the haptic call is swallowed so the callback still runs.
            performHapticFeedback(3);
        } catch (Throwable ignored) {
        }
        // Target 1 maps to the plus callback and 3 to mic; every other code, in practice 2, runs
        // the prompt callback.
        AcceptCallback callback = target == 1 ? this.onPlusClick : target == 3 ? this.onMicClick : this.onPromptClick;
        if (callback != null) {
            callback.invoke();
        }
    }
}
