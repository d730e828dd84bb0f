package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import functions.FloatListener;

import runtime.Checks;

/**
 * An AnimatorListener that, in mode 0, sets the capsule's typingMorph when the animation ends
 * and triggers a layout pass and a refresh; otherwise it finishes hiding the bottom sheet
 * once its target value is reached.
 */
public final class AnimatorEndAction extends AnimatorListenerAdapter {

  public final int mode;
  public final Object target;
  public final float value;

  public AnimatorEndAction(Object target, float value, int mode) {
    this.mode = mode;
    this.target = target;
    this.value = value;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Mode 0 targets a CapsuleView, and any other mode a GradientBorderDrawable.
    switch (this.mode) {
      case 0:
        Checks.checkNotNullParameter("animation", animation);
        CapsuleView capsule = (CapsuleView) this.target;
        // The morph is stored before listeners and layout run, so they read the final value.
        capsule.typingMorph = value;
        FloatListener onTypingMorphUpdate = capsule.getOnTypingMorphUpdate();
        if (onTypingMorphUpdate != null) {
          onTypingMorphUpdate.invoke(value);
        }
        capsule.requestLayout();
        capsule.refresh();
        break;
      default:
        Checks.checkNotNullParameter("animation", animation);
        GradientBorderDrawable s = (GradientBorderDrawable) this.target;
        // Only a sheet that is no longer active and heading to about zero finishes hiding. 0.001
        // absorbs float rounding.
        if (!s.active && value <= 0.001f) {
          // progress is zeroed before maybeFinish, which may read it.
          s.progress = 0f;
          s.maybeFinish();
          s.host.invalidate();
          s.hideCallback.invoke();
        }
        break;
    }
  }
}
