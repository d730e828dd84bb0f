/*
 * Makes a follow-up task depend on an animation finishing. A cancel sets a flag, and the later end
 * callback checks that flag and skips the task.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import functions.AcceptCallback;

import runtime.Checks;
import runtime.TaskBase;

/**
 * An AnimatorListener that runs the given callback once the animation ends without being cancelled.
 */
public final class ChainedAnimatorListener extends AnimatorListenerAdapter {

  public final CapsuleView owner;
  public final TaskBase task;
  /**
   * Animator calls onAnimationEnd after onAnimationCancel as well, so this flag is what stops the
   * task from running after a cancel.
   */
  public boolean cancelled;

  public ChainedAnimatorListener(CapsuleView owner, AcceptCallback task) {
    this.owner = owner;
    // Stored as TaskBase, so the argument must also extend TaskBase or this cast throws
    // ClassCastException.
    this.task = (TaskBase) task;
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
    ((AcceptCallback) task).invoke();
  }
}
