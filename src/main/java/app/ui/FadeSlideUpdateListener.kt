/*
 * Drives a fade-out on AnimatedView. Each frame it derives scale and vertical offset from the
 * animated fraction, copies the offset into translationY, fades alpha from alphaScale toward zero
 * and posts a redraw.
 */
package app.ui

import android.animation.ValueAnimator
import androidx.media3.common.SharedHelpers

/**
 * Fade-and-slide update listener. Reads [AnimatedView] fields on each update.
 */
internal class FadeSlideUpdateListener(
    val owner: AnimatedView,
    val startAlpha: Float,
    val startY: Float,
    val endY: Float,
    val alphaScale: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // animatedValue must be a Float, so this listener only works with a float animator.
        val t = animation.animatedValue as Float
        owner.scale = SharedHelpers.lerp(0.15f, startAlpha, t, startAlpha)
        owner.offsetY = SharedHelpers.lerp(endY, startY, t, startY)
        owner.translationY = owner.offsetY
        // Example: alphaScale 0.8 at t 0.5 gives alpha 0.4. The clamp keeps a scale above 1 in
        // range at small t.
        owner.alpha = ((1f - t) * alphaScale).coerceIn(0f, 1f)
        owner.postInvalidateOnAnimation()
    }
}
