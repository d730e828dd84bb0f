/*
 * Plays an entrance on AnimatedView by passing the fraction through two interpolators. The
 * overshoot curve drives scale, and the fast ease-out curve drives both the vertical offset and
 * alpha. The offset is mirrored into translationY and a redraw is posted each frame.
 */
package app.ui

import android.animation.ValueAnimator
import androidx.media3.common.SharedHelpers

/**
 * Scales, slides and fades the owner in as the animation runs. Reads owner fields on each update.
 */
internal class SlideUpdateListener(
    val owner: AnimatedView,
    val startScale: Float,
    val startY: Float,
    val endY: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val t = animation.animatedValue as Float
        val easeOutFastValue = InterpolatorUtils.PATH_EASE_OUT_FAST.getInterpolation(t)
        val overshootValue = InterpolatorUtils.OVERSHOOT_LOW.getInterpolation(t)
        owner.scale = SharedHelpers.lerp(1f, startScale, overshootValue, startScale)
        // At t 0 the offset equals startY, and it reaches 0 as the ease-out value reaches 1.
        owner.offsetY = (1f - easeOutFastValue) * startY
        owner.translationY = owner.offsetY
        // endY is used here as an alpha input. The clamp keeps intermediate values inside 0..1.
        owner.alpha = SharedHelpers.lerp(1f, endY, easeOutFastValue, endY).coerceIn(0f, 1f)
        owner.postInvalidateOnAnimation()
    }
}
