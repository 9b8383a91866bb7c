/*
 * Provides one attach-state listener whose kind selects what happens to target. Kind 0 dismisses a
 * PopupWindow on detach, and kinds 1 and 2 remove the popup's global layout listener on detach.
 * Kind 3 acts once on attach. Any other kind registers the layout's e0 with the manager in d0 on
 * attach and unregisters it on detach.
 */
package app.playback

import V.F_2
import W.b_2
import android.view.View
import android.widget.PopupWindow
import p.C_2
import p.f_2
import t5.m_2

class ViewAttachListener(
    val kind: Int,
    val target: Any,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        when (kind) {
            0 -> {}
            1, 2 -> {}
            3 -> {
                target as View
                // The listener removes itself before calling F_2.c, so this runs only on the first
                // attach.
                target.removeOnAttachStateChangeListener(this)
                F_2.c(target)
            }
            else -> {
                val layout = target as m_2
                val action = layout.e0
                if (action != null) {
                    val manager = layout.d0
                    // Registration happens only while the layout is attached, which pairs with the
                    // removal in the detach branch.
                    if (manager != null && layout.isAttachedToWindow) {
                        manager.addTouchExplorationStateChangeListener(b_2(action))
                    }
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> (target as PopupWindow).dismiss()
            1 -> {
                val popup = target as f_2
                val observer = popup.e0
                if (observer != null) {
                    // An observer that is no longer alive cannot remove listeners, so the view's
                    // current observer replaces it first. The listener then unregisters itself
                    // because its work is done.
                    if (!observer.isAlive) popup.e0 = view.viewTreeObserver
                    popup.e0.removeGlobalOnLayoutListener(popup.P)
                }
                view.removeOnAttachStateChangeListener(this)
            }
            2 -> {
                val popup = target as C_2
                val observer = popup.V
                if (observer != null) {
                    if (!observer.isAlive) popup.V = view.viewTreeObserver
                    popup.V.removeGlobalOnLayoutListener(popup.P)
                }
                view.removeOnAttachStateChangeListener(this)
            }
            3 -> {}
            else -> {
                val layout = target as m_2
                val action = layout.e0
                if (action != null) {
                    val manager = layout.d0
                    if (manager != null) {
                        manager.removeTouchExplorationStateChangeListener(b_2(action))
                    }
                }
            }
        }
    }
}
