/*
 * Gives session rows touch feedback. A press shrinks the view to 0.965 and moves it down by 1.6 ×
 * density. Release or cancel restores it with an overshoot, except after a long press has set the
 * shared flag.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import runtime.BooleanRef;
import runtime.Checks;

public final class PressScaleTouchListener implements View.OnTouchListener {
    public final BooleanRef longPressState;
    public final SessionDrawer host;

    public PressScaleTouchListener(BooleanRef booleanRef, SessionDrawer sessionDrawer) {
        this.longPressState = booleanRef;
        this.host = sessionDrawer;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        BooleanRef longPressTriggered = this.longPressState;
        Checks.checkNotNullParameter("$longPressTriggered", longPressTriggered);
        SessionDrawer drawer = this.host;
        Checks.checkNotNullParameter("this$0", drawer);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != 0) {
            if (actionMasked == 1 || actionMasked == 3) {
                // After a long press the spring-back is skipped, leaving the view to the
                // long-press animation.
                if (!longPressTriggered.value) {
                    view.animate().cancel();
                    view.animate().scaleX(1.0f).scaleY(1.0f).translationY(0.0f).setDuration(190L).setInterpolator(InterpolatorUtils.OVERSHOOT_HIGH).start();
                }
            }
        } else {
            // Each new touch clears the flag, so one long press does not block later releases.
            longPressTriggered.value = false;
            view.animate().cancel();
            view.animate().scaleX(0.965f).scaleY(0.965f).translationY(1.6f * drawer.density).setDuration(95L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT_SOFT).start();
        }
        // Returning false leaves the event unconsumed, so click and long-click handling still run.
        return false;
    }
}
