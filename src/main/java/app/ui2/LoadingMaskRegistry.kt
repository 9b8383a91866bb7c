/*
 * Tracks the loading overlays being animated and the single animator that drives them; weak keys
 * let an overlay be collected without an explicit removal.
 */
package app.ui2

import android.animation.ValueAnimator
import java.util.WeakHashMap

object LoadingMaskRegistry {
    @JvmField
    val activeMasks = WeakHashMap<LoadingOverlay, Any>()

    @JvmField
    var currentAnimator: ValueAnimator? = null


    @JvmStatic
    fun removeMask(mask: LoadingOverlay) {
        activeMasks.remove(mask)
        // Removing the last mask clears the field and then cancels the animator.
        if (activeMasks.isEmpty()) {
            val anim = currentAnimator
            currentAnimator = null
            anim?.cancel()
        }
    }

}
