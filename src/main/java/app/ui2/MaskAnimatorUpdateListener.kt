/*
 * Pushes each animation frame's value into every registered loading overlay and redraws it, drops
 * overlays that can no longer animate, and stops the shared animator once none remain.
 */
package app.ui2

import android.animation.ValueAnimator

class MaskAnimatorUpdateListener : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val activeMasks = LoadingMaskRegistry.activeMasks
        // The keys are copied because removeMask changes the map during the loop.
        for (mask in activeMasks.keys.toList()) {
            val animValue = animation.animatedValue as Float
            if (!mask.canAnimate()) {
                LoadingMaskRegistry.removeMask(mask)
                continue
            }

            mask.progress = animValue
            mask.drawable.invalidateSelf()
        }

        if (activeMasks.isEmpty()) {
            val anim = LoadingMaskRegistry.currentAnimator
            LoadingMaskRegistry.currentAnimator = null
            anim?.cancel()
        }
    }
}
