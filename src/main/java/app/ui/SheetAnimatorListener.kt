/*
 * Routes each ValueAnimator tick by code. Code 0 writes progress and also calls scheduleFrame, and
 * any other code writes pulse without it. Both paths then invalidate the host and call
 * hideCallback.
 */
package app.ui

import android.animation.ValueAnimator

/** Feeds the drawable's progress and pulse animations, clamped to 0..1, and redraws its host. */
class SheetAnimatorListener(
    val owner: GradientBorderDrawable,
    val mode: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (mode) {
            0 -> {
                owner.progress = (animator.animatedValue as Float).coerceIn(0f, 1f)
                owner.host.invalidate()
                owner.hideCallback()
                owner.scheduleFrame()
            }

            else -> {
                owner.pulse = (animator.animatedValue as Float).coerceIn(0f, 1f)
                owner.host.invalidate()
                owner.hideCallback()
            }
        }
    }
}
