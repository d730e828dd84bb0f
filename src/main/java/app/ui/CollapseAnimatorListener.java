/*
 * Pairs a cancel flag with an end handler, so a cancelled animation leaves the capsule's fields
 * wherever the interruption left them.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import runtime.Checks;

/**
 * Resets the capsule's expand progress, offset, translation and alpha
 * once the animation ends without being cancelled.
 */
public final class CollapseAnimatorListener extends AnimatorListenerAdapter {

  public final CapsuleView owner;
  /**
   * Needed because Animator also calls onAnimationEnd after a cancel.
   */
  public boolean cancelled;

  public CollapseAnimatorListener(CapsuleView owner) {
    this.owner = owner;
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    Checks.checkNotNullParameter("animation", animation);
    cancelled = true;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    Checks.checkNotNullParameter("animation", animation);
    if (cancelled) {
      return;
    }
    owner.expandProgress = 1f;
    owner.collapseOffset = 0f;
    owner.setTranslationY(0f);
    owner.setAlpha(1f);
    // Called only after all four values are set, so the refresh sees the restored state.
    owner.refresh();
  }
}
