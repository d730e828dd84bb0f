/*
 * Hosts a bottom-anchored sheet inside a dialog and lets the user drag it down to dismiss.
 * onInterceptTouchEvent records each gesture's start and takes the gesture from the children only
 * for a clearly downward move that the content's scrolling should not get. onTouchEvent then moves
 * the sheet with translationY and lightens the dialog's dim to match. On release it either slides
 * the sheet out and ends with DialogDismissTask, or springs it back. Both handlers and
 * handlePointerUp share the pointer fields, flags and velocity tracker. onMeasure fits the sheet
 * to the visible window height and gives the embedded scroll view whatever height the other
 * children leave as its maxHeight.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import math.MathUtils;

public final class SlidingSheetLayout extends FrameLayout {
    public final Activity activity;
    public final Dialog dialog;
    public final LinearLayout sheetContainer;
    public final MaxHeightScrollView scrollView;
    /**
     * Window dim amount used while the sheet is at rest; dragging scales it down.
     */
    public final float maxDimAmount;
    /**
     * Height cap for the sheet; zero or less means the cap comes from the window height.
     */
    public final int maxHeight;

    public final int touchSlop;
    public final float maxFlingVelocity;

    /**
     * Finger position where the gesture started, used as the origin for the slop test.
     */
    public float lastX;
    public float lastY;
    /**
     * Finger y minus the sheet's translation, so translation = y - dragOffset keeps the sheet
     * under the finger.
     */
    public float dragOffset;
    /**
     * -1 means no pointer is tracked.
     */
    public int activePointerId;
    public boolean startedInTopZone;
    /**
     * Stays true for the rest of a gesture once the content is seen scrolled, so a later return to
     * the top does not start a drag.
     */
    public boolean scrolledContent;
    public boolean isDragging;
    /**
     * Set when the dismiss animation starts; from then on both touch handlers consume every event,
     * and nothing here resets it.
     */
    public boolean isClosing;
    public VelocityTracker velocityTracker;

    public SlidingSheetLayout(Activity activity, Dialog dialog, LinearLayout sheetContainer, MaxHeightScrollView scrollView, float maxDimAmount, int maxHeight) {
        super(activity);
        this.activity = activity;
        this.dialog = dialog;
        this.sheetContainer = sheetContainer;
        this.scrollView = scrollView;
        this.maxDimAmount = maxDimAmount;
        this.maxHeight = maxHeight;

        ViewConfiguration vc = ViewConfiguration.get(activity);
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        activePointerId = -1;

        setClipChildren(false);
        setClipToPadding(false);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        addView(sheetContainer, lp);
    }

    /**
     * scrollY above 0 or the ability to scroll up (direction -1) both mean the content is not at
     * its top.
     */
    public final boolean hasScrolledContent() {
        MaxHeightScrollView sv = scrollView;
        if (sv == null) return false;
        return sv.getScrollY() > 0 || sv.canScrollVertically(-1);
    }

    /**
     * When the tracked finger lifts, tracking moves to pointer 1 if the lifted one was index 0,
     * and to index 0 otherwise.
     */
    public final void handlePointerUp(MotionEvent ev) {
        int idx = ev.getActionIndex();
        int pointerId = ev.getPointerId(idx);
        if (pointerId != activePointerId) return;
        int newIndex = idx == 0 ? 1 : 0;
        // With no pointer at that index, tracking stays unchanged.
        if (newIndex >= ev.getPointerCount()) return;
        float newX = ev.getX(newIndex);
        float newY = ev.getY(newIndex);
        LinearLayout sheet = sheetContainer;
        lastX = newX;
        lastY = newY - sheet.getTranslationY();
        // Re-basing dragOffset on the new finger keeps the sheet from jumping when that finger
        // continues the drag.
        dragOffset = newY - sheet.getTranslationY();
        activePointerId = ev.getPointerId(newIndex);
    }

    /**
     * The dim fades over 320dp of drag but never below 15% of maxDimAmount. Example: at density 2,
     * a translation of 320px gives 320 / 640 = 0.5 and a dim of half of maxDimAmount; from 544px
     * down, the ratio stays clamped at 0.85.
     */
    public final void updateDimAmount(float translationY) {
        float dpVal = SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density;
        float denom = dpVal * 320f;
        float ratio = MathUtils.clamp(translationY / denom, 0f, 0.85f);
        float alpha = 1f - ratio;
        Dialog dialogRef = dialog;
        Window w = dialogRef.getWindow();
        if (w != null) w.setDimAmount(maxDimAmount * alpha);
    }

    @Override
    public void onDetachedFromWindow() {
        VelocityTracker vt = velocityTracker;
        // Returns the tracker to the system pool; the null makes the next gesture obtain a fresh
        // one.
        if (vt != null) vt.recycle();
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the sheet is closing, children receive no events.
        if (isClosing) return true;
        int actionMasked = ev.getActionMasked();
        LinearLayout sheet = sheetContainer;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running spring-back so the finger catches the sheet where it is; a
                // dismiss animation is never cancelled because of the isClosing check above.
                sheet.animate().cancel();
                activePointerId = ev.getPointerId(0);
                float downX = ev.getX();
                lastX = downX;
                float downY = ev.getY();
                lastY = downY;
                dragOffset = downY - sheet.getTranslationY();
                float handleTop = scrollView != null ? (float) scrollView.getTop() : 0f;
                // The top zone runs down to the larger of 64dp and the scroll view's top edge, so
                // at density 3 and a scroll top of 240px it covers y from 0 to 240.
                boolean inTopZone = downY <= Math.max(SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density * 64f, handleTop);
                startedInTopZone = inTopZone;
                scrolledContent = hasScrolledContent();
                // A sheet already displaced by more than 1.5dp, such as one caught during its
                // spring-back, is grabbed straight away, so this DOWN is intercepted.
                boolean alreadyOffset = sheet.getTranslationY() > 1.5f * SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density;
                isDragging = alreadyOffset;
                // A tracker left over from an earlier gesture is cleared and reused instead of
                // obtaining another.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    VelocityTracker vt = velocityTracker;
                    if (vt != null) vt.clear();
                }
                VelocityTracker vt2 = velocityTracker;
                if (vt2 != null) vt2.addMovement(ev);
                return isDragging;
            case MotionEvent.ACTION_MOVE:
                // Once dragging, every move goes to onTouchEvent.
                if (isDragging) return true;
                if (hasScrolledContent()) scrolledContent = true;
                int pointerIndex = ev.findPointerIndex(activePointerId);
                // Falls back to pointer index 0 if the tracked pointer is not in this event.
                Integer trackedIndex = pointerIndex >= 0 ? pointerIndex : null;
                float moveX = ev.getX(trackedIndex != null ? trackedIndex.intValue() : 0);
                float moveY = ev.getY(trackedIndex != null ? trackedIndex.intValue() : 0);
                float dx = moveX - lastX;
                float dy = moveY - lastY;
                // Upward or level movement is never intercepted, so the content can scroll.
                if (dy <= 0f) return false;
                // Let scrolled content consume the gesture unless it started in the top zone.
                boolean chainedScrollWait = !startedInTopZone && (hasScrolledContent() || scrolledContent);
                if (chainedScrollWait) return false;
                // Needs vertical travel beyond the slop that is also steeper than 1.15 times the
                // horizontal travel. With a slop of 24, dy 30 and dx 20 starts a drag (30 > 23),
                // but dx 27 does not (30 < 31.05).
                if (dy > (float) touchSlop && dy > 1.15f * Math.abs(dx)) {
                    isDragging = true;
                    dragOffset = moveY - sheet.getTranslationY();
                    VelocityTracker vt3 = velocityTracker;
                    if (vt3 != null) vt3.addMovement(ev);
                    ViewParent parent = getParent();
                    // Stops ancestors from taking the gesture away while the sheet is being
                    // dragged.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture ended without a drag, so the tracking state is reset.
                isDragging = false;
                activePointerId = -1;
                VelocityTracker vt4 = velocityTracker;
                if (vt4 != null) vt4.recycle();
                velocityTracker = null;
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                return false;
            default:
                return false;
        }
    }

    /**
     * Example at density 2 with a 2000px window, a 50px status bar, a 1950px visible frame,
     * maxHeight 0 and an AT_MOST 2000 spec: available = 1950 - 48 = 1902, the window cap = 2000 -
     * 50 - 48 = 1902, and because 2000 > 1950 the spec cap is also 1902, so chosenHeight is 1902.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Activity act = activity;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int statusBarHeight = AccountPlanDialog.getStatusBarHeight(act);
        // The display height is used only until the decor view has been laid out with a positive
        // height.
        Integer windowHeightValue = Integer.valueOf(act.getResources().getDisplayMetrics().heightPixels);
        Window win = act.getWindow();
        if (win != null) {
            View decor = win.getDecorView();
            if (decor != null) {
                int h = decor.getHeight();
                windowHeightValue = h > 0 ? Integer.valueOf(h) : windowHeightValue;
            }
        }
        int windowHeight = windowHeightValue.intValue();
        Rect visibleRect = new Rect();
        Window visWin = act.getWindow();
        if (visWin != null) {
            View decor2 = visWin.getDecorView();
            if (decor2 != null) decor2.getWindowVisibleDisplayFrame(visibleRect);
        }
        int availableHeightCalc;
        // The visible frame leaves out system bars and the keyboard; without one, the window
        // height minus the status bar is used instead.
        if (visibleRect.height() > 0) {
            int visibleAvailable = visibleRect.height() - AccountPlanDialog.dpToPixels(act, 24.0f);
            int minHeight = AccountPlanDialog.dpToPixels(act, 200.0f);
            availableHeightCalc = Math.max(visibleAvailable, minHeight);
        } else {
            int approxAvailable = windowHeight - statusBarHeight - AccountPlanDialog.dpToPixels(act, 24.0f);
            int minH = AccountPlanDialog.dpToPixels(act, 200.0f);
            availableHeightCalc = Math.max(approxAvailable, minH);
        }
        int statusThreshold = windowHeight - statusBarHeight - AccountPlanDialog.dpToPixels(act, 24.0f);
        int heightBasedMax = statusThreshold;
        int effectiveMaxCap = maxHeight > 0 ? maxHeight : heightBasedMax;
        // Mode 0 is UNSPECIFIED, which gives no usable size, so the cap falls back to
        // effectiveMaxCap.
        boolean useFixedHeight = heightMode != 0 && heightSize > 0;
        // A spec taller than the window minus the status bar is taken to include the status bar,
        // so the bar's height is subtracted from it as well.
        boolean runtimeNearFullscreen = useFixedHeight && heightSize > windowHeight - statusBarHeight;
        int cap = useFixedHeight ? runtimeNearFullscreen ? heightSize - statusBarHeight - AccountPlanDialog.dpToPixels(act, 24.0f) : heightSize - AccountPlanDialog.dpToPixels(act, 16.0f) : effectiveMaxCap;
        cap = Math.max(cap, AccountPlanDialog.dpToPixels(act, 200.0f));
        int chosenHeight = Math.min(effectiveMaxCap, Math.min(availableHeightCalc, cap));
        // The 200dp floor is applied again because a small maxHeight can bring the minimum below
        // it.
        chosenHeight = Math.max(chosenHeight, AccountPlanDialog.dpToPixels(act, 200.0f));
        MaxHeightScrollView scrollRef = scrollView;
        if (scrollRef != null) {
            LinearLayout sheet = sheetContainer;
            if (sheet != null) {
                // The scroll view gets whatever height the other visible children leave over.
                int totalPadding = sheet.getPaddingTop() + sheet.getPaddingBottom();
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                // Width is kept at 1 or more so children are never measured at zero width.
                int widthChildSpec = MeasureSpec.makeMeasureSpec(widthSize < 1 ? 1 : widthSize, MeasureSpec.getMode(widthMeasureSpec));
                // Integer.MIN_VALUE is the AT_MOST mode bit, so each child may take up to
                // chosenHeight.
                int heightChildSpec = MeasureSpec.makeMeasureSpec(chosenHeight, Integer.MIN_VALUE);
                int childCount = sheet.getChildCount();
                int accumulatedChildHeight = totalPadding;
                for (int i = 0; i < childCount; i++) {
                    View child = sheet.getChildAt(i);
                    if (child == scrollRef) continue;
                    // Visibility 8 is GONE; such children take no space.
                    if (child.getVisibility() == 8) continue;
                    child.measure(widthChildSpec, heightChildSpec);
                    ViewGroup.LayoutParams cl = child.getLayoutParams();
                    ViewGroup.MarginLayoutParams mlp = cl instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) cl : null;
                    int mTop = mlp != null ? mlp.topMargin : 0;
                    int mBot = mlp != null ? mlp.bottomMargin : 0;
                    accumulatedChildHeight += child.getMeasuredHeight() + mTop + mBot;
                }
                int desiredScrollHeight = chosenHeight - accumulatedChildHeight;
                int minScroll = MathUtils.roundToInt(120.0f * act.getResources().getDisplayMetrics().density);
                // The 120dp floor can make the content taller than chosenHeight when the other
                // children are tall; for example, with chosenHeight 1902 and 400px of other
                // children, the scroll view gets 1502.
                int resolvedScroll = Math.max(desiredScrollHeight, minScroll);
                if (resolvedScroll > 0) {
                    // Layout is requested only when the value changes, so measuring does not start
                    // another layout pass every time.
                    if (resolvedScroll != scrollRef.maxHeight) {
                        scrollRef.maxHeight = resolvedScroll;
                        scrollRef.requestLayout();
                    }
                }
            }
        }
        // With a usable parent size, the sheet keeps the parent's mode but is limited to
        // chosenHeight; otherwise it gets AT_MOST chosenHeight.
        int rootHeightSpec = !(heightMode == MeasureSpec.UNSPECIFIED || heightSize <= 0) ? MeasureSpec.makeMeasureSpec(Math.min(heightSize, chosenHeight), heightMode) : MeasureSpec.makeMeasureSpec(chosenHeight, Integer.MIN_VALUE);
        super.onMeasure(widthMeasureSpec, rootHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isClosing) return true;
        int actionMasked = ev.getActionMasked();
        LinearLayout sheet = sheetContainer;
        switch (actionMasked) {
            // A DOWN reaches here only if no child took it; the start position and flags were
            // already set by onInterceptTouchEvent, and returning true delivers the rest of the
            // gesture to this view.
            case MotionEvent.ACTION_DOWN:
                VelocityTracker vt = velocityTracker;
                if (vt == null) velocityTracker = VelocityTracker.obtain();
                VelocityTracker vt2 = velocityTracker;
                if (vt2 != null) vt2.addMovement(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (hasScrolledContent()) scrolledContent = true;
                int pointerIndex = ev.findPointerIndex(activePointerId);
                Integer trackedIndex = pointerIndex >= 0 ? pointerIndex : null;
                float moveX = ev.getX(trackedIndex != null ? trackedIndex.intValue() : 0);
                float moveY = ev.getY(trackedIndex != null ? trackedIndex.intValue() : 0);
                // Same start test as in onInterceptTouchEvent, for gestures that came straight to
                // this view.
                if (!isDragging) {
                    float dx = moveX - lastX;
                    float dy = moveY - lastY;
                    boolean chainedScrollWait = !startedInTopZone && (hasScrolledContent() || scrolledContent);
                    boolean startsDrag = dy > 0.0f && !chainedScrollWait && dy > (float) touchSlop && dy > 1.15f * Math.abs(dx);
                    if (startsDrag) {
                        isDragging = true;
                        dragOffset = moveY - sheet.getTranslationY();
                        ViewParent parent = getParent();
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (isDragging) {
                    VelocityTracker vt3 = velocityTracker;
                    if (vt3 != null) vt3.addMovement(ev);
                    // Clamping at 0 keeps the sheet from rising above its rest position; with
                    // dragOffset 100 and the finger at 400, the sheet moves down 300px.
                    float target = Math.max(0.0f, moveY - dragOffset);
                    sheet.setTranslationY(target);
                    updateDimAmount(target);
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                VelocityTracker vt4 = velocityTracker;
                if (vt4 != null) vt4.addMovement(ev);
                VelocityTracker vt5 = velocityTracker;
                float velocityY = 0.0f;
                // Velocity is in pixels per second, capped at the maximum fling velocity.
                if (vt5 != null) vt5.computeCurrentVelocity(1000, maxFlingVelocity);
                // Velocity is read only for the tracked pointer; without one it stays 0.
                if (activePointerId != -1) {
                    VelocityTracker vt6 = velocityTracker;
                    float vel = vt6 != null ? vt6.getYVelocity(activePointerId) : 0.0f;
                    velocityY = vel;
                }
                activePointerId = -1;
                VelocityTracker vt7 = velocityTracker;
                if (vt7 != null) vt7.recycle();
                velocityTracker = null;
                float currentTranslation = sheet.getTranslationY();
                // A sheet left displaced by an earlier animation is also settled, even when this
                // gesture never dragged.
                boolean shouldAnimateOut = isDragging || currentTranslation > 0.0f;
                isDragging = false;
                if (!shouldAnimateOut) {
                    return super.onTouchEvent(ev);
                }
                // Dismiss after a long drag or a short, fast fling; otherwise snap back.
                boolean isCancel = ev.getActionMasked() == MotionEvent.ACTION_CANCEL;
                // Dismisses beyond 82dp, or beyond 24dp with a downward speed above 650dp/s; a
                // cancel never dismisses. At density 2, 170px dismisses, and so does 60px at
                // 1400px/s.
                boolean shouldDismiss = !isCancel && (currentTranslation > 82.0f * SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density || currentTranslation > 24.0f * SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density && velocityY > 650.0f * SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density);
                if (shouldDismiss) {
                    isClosing = true;
                    // Slides at least the sheet's own height or 280dp so it fully leaves the
                    // screen.
                    float targetY = Math.max(sheet.getHeight(), 280.0f * SlidingSheetLayout.this.getContext().getResources().getDisplayMetrics().density);
                    sheet.animate()
                        .translationY(targetY)
                        .setDuration(180L)
                        .setInterpolator(InterpolatorUtils.PATH_EASE_OUT_SOFT)
                        .setUpdateListener(new TranslationUpdateListener(SlidingSheetLayout.this, 0))
                        .withEndAction(new DialogDismissTask(SlidingSheetLayout.this, 0))
                        .start();
                    return true;
                }
                // Springs back to rest, using the listener and end task in mode 1 instead of the
                // mode 0 used for dismissal.
                sheet.animate()
                    .translationY(0.0f)
                    .setDuration(190L)
                    .setInterpolator(InterpolatorUtils.PATH_EASE_OUT)
                    .setUpdateListener(new TranslationUpdateListener(SlidingSheetLayout.this, 1))
                    .withEndAction(new DialogDismissTask(SlidingSheetLayout.this, 1))
                    .start();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves tracking to a remaining finger, as in onInterceptTouchEvent.
                handlePointerUp(ev);
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A child's request to stop interception is ignored while the gesture began in the top
        // zone or the content is at its top with no scrolling seen, so a downward drag can still
        // reach the sheet; requests to allow interception always pass through.
        if (disallow) {
            // Keep intercepting while the sheet itself can still be dragged down.
            boolean keepInterceptable = startedInTopZone || (!hasScrolledContent() && !scrolledContent);
            if (keepInterceptable) return;
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }
}
