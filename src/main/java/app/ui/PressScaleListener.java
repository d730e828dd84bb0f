/*
 * Gives a view press feedback: on touch down it shrinks to the given scale over 105 ms, and on up
 * or cancel it springs back to full size over 220 ms with an overshoot.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class PressScaleListener implements View.OnTouchListener {
    public final float scale;

    public PressScaleListener(float scale) {
        this.scale = scale;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == 0) {
            v.animate().scaleX(this.scale).scaleY(this.scale).setDuration(105L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT_SOFT).start();
        } else if (action == 1 || action == 3) {
            v.animate().scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(InterpolatorUtils.OVERSHOOT_HIGH).start();
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
