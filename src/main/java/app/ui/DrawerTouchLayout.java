/*
 * Frame layout that lets a swipe from the left edge pull open the activity's SessionDrawer. On API
 * 29+ it excludes a 24 dp by 200 dp strip below the top inset from system gestures, so edge swipes
 * reach the app. onInterceptTouchEvent watches for a down within 20 dp of the edge and claims the
 * gesture once horizontal travel passes touch slop and beats vertical travel by 1.25x.
 * onTouchEvent then maps finger travel to drawer progress and, on release, animates fully open or
 * closed. pendingOpen means an edge down is being watched, and pendingClose is set while a drag is
 * under way.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.cysarel.standalone.MainActivity;

import common.ThemeColors;
import math.MathUtils;
import runtime.Checks;

/** Chạm vùng mép trái → kéo ra. */
public final class DrawerTouchLayout extends FrameLayout {
    public final MainActivity activity;

    public DrawerTouchLayout(MainActivity ctx) {
        super(ctx);
        this.activity = ctx;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // Loại vùng mép trái khỏi cử chỉ hệ thống.
                java.util.List<Rect> rects = ThemeColors.singletonList(new Rect(
                    0, activity.lastAppliedTopInset, activity.dp(24.0f), activity.lastAppliedTopInset + activity.dp(200.0f)));
                setSystemGestureExclusionRects(rects);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Checks.checkParam("ev", ev);
        MainActivity a = activity;
        if (a.sessionDrawer == null) return super.onInterceptTouchEvent(ev);
        SessionDrawer drawer = a.sessionDrawer;
        if (drawer == null) {
            Checks.throwNotInitialized("sessionDrawer");
            throw null;
        }
        // Once the drawer is even slightly open, edge tracking stops and both flags are cleared,
        // leaving gestures to the drawer itself.
        if (drawer.progress > 0.001f) {
            drawer.pendingOpen = false;
            drawer.pendingClose = false;
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a down within 20 dp of the left edge starts tracking. The velocity tracker is
            // reset so samples from an earlier gesture cannot skew the fling speed.
            if (ev.getX() <= drawer.dp(20.0f)) {
                drawer.pendingOpen = true;
                drawer.pendingClose = false;
                drawer.initialX = ev.getX();
                drawer.initialY = ev.getY();
                drawer.recycleVelocityTracker();
                drawer.obtainVelocityTracker().addMovement(ev);
            } else {
                drawer.pendingOpen = false;
                drawer.pendingClose = false;
            }
            return super.onInterceptTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (!drawer.pendingOpen) return super.onInterceptTouchEvent(ev);
            drawer.obtainVelocityTracker().addMovement(ev);
            float dx = ev.getX() - drawer.initialX;
            float dy = ev.getY() - drawer.initialY;
            // With a slop of 16 px, dx 30 and dy 20 claims the gesture (30 > 25), but dx 30 and dy
            // 25 does not (30 < 31.25). Any running slide animation is cancelled and the drag
            // start is recorded, so progress continues from where the drawer was.
            if (dx > drawer.touchSlop && dx > Math.abs(dy) * 1.25f) {
                ValueAnimator anim = drawer.slideAnimator;
                if (anim != null) anim.cancel();
                drawer.pendingClose = true;
                drawer.dragStartX = ev.getX();
                drawer.dragStartProgress = drawer.progress;
                ViewParent parent = drawer.getParent();
                // Keeps ancestors such as scrolling containers from intercepting the rest of this
                // gesture.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A mostly vertical move past slop abandons the edge gesture so vertical scrolling
            // proceeds normally.
            if (Math.abs(dy) > drawer.touchSlop && Math.abs(dy) > Math.abs(dx)) {
                drawer.pendingOpen = false;
                drawer.recycleVelocityTracker();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A gesture that ended without becoming a drag clears tracking; a drag in progress is
            // left for onTouchEvent to settle.
            if (!drawer.pendingClose) {
                drawer.pendingOpen = false;
                drawer.recycleVelocityTracker();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Checks.checkParam("ev", ev);
        MainActivity a = activity;
        if (a.sessionDrawer == null) return super.onTouchEvent(ev);
        SessionDrawer drawer = a.sessionDrawer;
        if (drawer == null) {
            Checks.throwNotInitialized("sessionDrawer");
            throw null;
        }
        if (!drawer.pendingOpen && !drawer.pendingClose) return super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning true on DOWN while pendingOpen keeps the later events of this gesture
            // coming to this view even if no child consumed the down.
            if (drawer.pendingOpen) return true;
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            drawer.obtainVelocityTracker().addMovement(ev);
            // Repeats the interception claim test for gestures whose events reach this view
            // directly instead of through onInterceptTouchEvent.
            if (!drawer.pendingClose) {
                float dx = ev.getX() - drawer.initialX;
                float dy = ev.getY() - drawer.initialY;
                if (dx > drawer.touchSlop && dx > Math.abs(dy) * 1.25f) {
                    ValueAnimator anim = drawer.slideAnimator;
                    if (anim != null) anim.cancel();
                    drawer.pendingClose = true;
                    drawer.dragStartX = ev.getX();
                    drawer.dragStartProgress = drawer.progress;
                } else if (Math.abs(dy) > drawer.touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    drawer.pendingOpen = false;
                    drawer.recycleVelocityTracker();
                    return super.onTouchEvent(ev);
                }
            }
            if (drawer.pendingClose) {
                int width = drawer.computePanelWidth();
                // Width is floored at 1 to avoid dividing by zero. For example, starting at 0 and
                // moving 150 px on a 300 px panel gives 0.5, and the result is clamped to 0..1.
                float effectiveWidth = width < 1 ? 1.0f : (float) width;
                float progress = drawer.dragStartProgress + ((ev.getX() - drawer.dragStartX) / effectiveWidth);
                drawer.applyProgress(MathUtils.clampFloat(progress, 0.0f, 1.0f));
                return true;
            }
            if (drawer.pendingOpen) return true;
            return super.onTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!drawer.pendingClose) {
                drawer.pendingOpen = false;
                drawer.recycleVelocityTracker();
                return super.onTouchEvent(ev);
            }
            VelocityTracker tracker = drawer.obtainVelocityTracker();
            tracker.addMovement(ev);
            // Velocity is in pixels per second, because of the 1000 ms unit, and capped at
            // maxFlingVelocity.
            tracker.computeCurrentVelocity(1000, drawer.maxFlingVelocity);
            float velocity = tracker.getXVelocity();
            drawer.recycleVelocityTracker();
            drawer.pendingClose = false;
            drawer.pendingOpen = false;
            boolean open;
            // A cancelled gesture snaps to the nearer end at 0.5. A release opens on a rightward
            // fling faster than minFlingVelocity and closes on an equally fast leftward one.
            // Otherwise it opens only if progress reached 0.42.
            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                open = drawer.progress >= 0.5f;
            } else {
                open = velocity > drawer.minFlingVelocity
                    || (!(velocity < -drawer.minFlingVelocity) && drawer.progress >= 0.42f);
            }
            drawer.animateProgress(open ? 1.0f : 0.0f, true);
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
