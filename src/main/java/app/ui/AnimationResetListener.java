/*
 * Resets a drawable's animation phase to -1 when its animator stops, for one of two drawable types
 * chosen by kind. For the spinner, -1 falls outside the 0 to 1 range its draw uses, so the sweep
 * stops showing. Cancel only clears the value. An Android animator that is canceled still gets its
 * end callback, and end also redraws; for the border drawable it additionally calls maybeFinish
 * and then hideCallback.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import runtime.Checks;

public final class AnimationResetListener extends AnimatorListenerAdapter {
    // 0: SweepSpinnerDrawable, otherwise GradientBorderDrawable
    public final int kind;
    /**
     * Cast to SweepSpinnerDrawable or GradientBorderDrawable according to kind; a mismatch throws
     * ClassCastException on the first callback.
     */
    public final Drawable drawable;

    public AnimationResetListener(Drawable drawable, int i) {
        this.kind = i;
        this.drawable = drawable;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationCancel(Animator animator) {
        int i = this.kind;
        Drawable drawable = this.drawable;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter("animation", animator);
                ((SweepSpinnerDrawable) drawable).sweepPhase = -1.0f;
                break;
            default:
                Checks.checkNotNullParameter("animation", animator);
                ((GradientBorderDrawable) drawable).pulse = -1.0f;
                break;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        int i = this.kind;
        Drawable drawable = this.drawable;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter("animation", animator);
                SweepSpinnerDrawable sweepSpinnerDrawable = (SweepSpinnerDrawable) drawable;
                sweepSpinnerDrawable.sweepPhase = -1.0f;
                // Redraw so the spinner repaints at once without the sweep.
                sweepSpinnerDrawable.hostView.invalidate();
                break;
            default:
                Checks.checkNotNullParameter("animation", animator);
                GradientBorderDrawable gradientBorderDrawable = (GradientBorderDrawable) drawable;
                gradientBorderDrawable.pulse = -1.0f;
                // Order matters here: clear pulse first, then let the border finish, redraw, and
                // only then run the hide callback.
                gradientBorderDrawable.maybeFinish();
                gradientBorderDrawable.host.invalidate();
                gradientBorderDrawable.hideCallback.invoke();
                break;
        }
    }
}
