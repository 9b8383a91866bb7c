/*
 * Reacts to a view entering or leaving the window in one of two modes chosen by mode. Mode 0 runs
 * once on attach: it unregisters itself and asks for the view's window insets. Any other mode
 * ties ad containers to AdManager's shared maps, loading ads on re-attach and tearing them down on
 * detach.
 */
package window

import android.view.View
import android.view.ViewGroup
import app.ads.AdManager
import androidx.core.view.ViewCompat

class AttachListener(val mode: Int) : View.OnAttachStateChangeListener {

    private fun prepareView(view: View) {
        // Unregistering first makes mode 0 fire only on the first attach.
        view.removeOnAttachStateChangeListener(this)
        ViewCompat.requestApplyInsets(view)
    }

    override fun onViewAttachedToWindow(v: View) {
        if (mode == 0) {
            prepareView(v)
        } else {
            // Loads ads into a container that comes back on screen without ads.
            val container = v as? ViewGroup ?: return
            val state = AdManager.containerStates[container] ?: return
            val activity = state.activityRef.get() ?: return
            if (!state.loaded && AdManager.containerKeys[container] == null &&
                !activity.isFinishing && !activity.isDestroyed
            ) {
                AdManager.attachAds(activity, state.placement, container)
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        if (mode == 0) {
            return
        }
        val container = v as? ViewGroup ?: return
        AdManager.containerKeys.remove(container)
        AdManager.destroyNativeAds(container)
        container.visibility = View.GONE
    }
}
