/*
 * Pushes each animation frame's value onto one view or drawable, picked by kind, after casting
 * target to the type that kind expects. Kinds 0 and 1 clamp the value to 0..1 first, and the
 * others pass it through unchanged. If kind and the actual type of target do not match, the first
 * frame throws ClassCastException.
 */
package app.ui

import android.animation.ValueAnimator
import math.MathUtils

/**
 * Applies an animator's current value to one of several views, chosen by [kind].
 */
class AnimatorUpdater(val target: Any, val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            3 -> {
                val b = target as ToggleSwitchView2
                b.progress = animator.animatedValue as Float
                b.invalidate()
            }
            2 -> {
                val b = target as SessionDrawer
                b.applyProgress(animator.animatedValue as Float)
            }
            0 -> {
                val b = target as SweepSpinnerDrawable
                b.sweepPhase = MathUtils.coerceIn(animator.animatedValue as Float, 0.0f, 1.0f)
                b.hostView.invalidate()
            }
            1 -> {
                val b = target as CapsuleView
                // Clamped once, so the stored progress and the value handed to onProgress are the
                // same number.
                val f = MathUtils.coerceIn(animator.animatedValue as Float, 0.0f, 1.0f)
                b.progress = f
                val f1 = b.onProgress
                f1?.invoke(f)
                b.postInvalidateOnAnimation()
            }
            else -> {
                val b = target as ToggleSwitchView
                b.progress = animator.animatedValue as Float
                b.invalidate()
            }
        }
    }
}
