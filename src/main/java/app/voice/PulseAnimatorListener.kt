/*
 * Maps a 0–1 animator value onto the card icon's lift, tilt and scale and onto the glow's alpha
 * and scale. Lively mode uses larger icon motion.
 */
package app.voice

import android.animation.ValueAnimator

class PulseAnimatorListener(
    val owner: CompanionCardView,
    val lively: Boolean,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val progress = animator.animatedValue as Float
        owner.icon.apply {
            translationY = -owner.dp(if (lively) 13 else 5) * progress
            // Tilt is centred on zero: in lively mode, progress 0 gives -6°, 0.5 gives 0° and 1
            // gives 6°. Calm mode swings only ±1.5°.
            rotation = (progress * 2f - 1f) * if (lively) 6f else 1.5f
            val scale = 1f + (if (lively) 0.05f else 0.015f) * progress
            scaleX = scale
            scaleY = scale
        }
        owner.glow.apply {
            alpha = 0.3f + 0.55f * progress
            val scale = 1f + 0.16f * progress
            scaleX = scale
            scaleY = scale
        }
    }
}
