/*
 * Animator update listener that forwards each frame to one of two static AssistActivity handlers,
 * along with the host activity and a target value fixed at construction.
 */
package app.ui;

import android.animation.ValueAnimator;

import com.cysarel.standalone.AssistActivity;

public final class AssistAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final AssistActivity host;

    public final int targetValue;

    public AssistAnimListener(AssistActivity assistActivity, int targetValue, int action) {
        this.action = action;
        this.host = assistActivity;
        this.targetValue = targetValue;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // Action 0 routes to the reveal handler; every other value, not only 1, routes to the
        // dismiss handler.
        switch (this.action) {
            case 0:
                AssistActivity.onRevealAnimationUpdate(this.host, this.targetValue, animator);
                return;
            default:
                AssistActivity.onDismissAnimationUpdate(this.host, this.targetValue, animator);
                return;
        }
    }
}
