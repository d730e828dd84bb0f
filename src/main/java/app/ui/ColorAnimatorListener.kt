/*
 * Feeds each animated alpha into the owner's scrim: the value is stored as startAlpha and set as
 * the top byte of the fixed color, so only transparency changes.
 */
package app.ui

import android.animation.ValueAnimator

/**
 * Applies the animated alpha value to the owner's scrim color.
 */
class ColorAnimatorListener(
    private val owner: AssistantOverlaySession,
    private val color: Int,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                val anim = animation.animatedValue as Int
                owner.startAlpha = anim
                // RGB comes from color and alpha from the animated value: 0x80 with 0xFF112233
                // gives 0x80112233.
                owner.scrimDrawable.setColor((anim shl 24) or (0x00FFFFFF and color))
            }
            else -> {
                val alpha = animation.animatedValue as Int
                owner.startAlpha = alpha
                owner.scrimDrawable.setColor((alpha shl 24) or (0x00FFFFFF and color))
            }
        }
    }
}
