/*
 * Provides one attach-state listener whose kind selects what happens to target. Kind 0 dismisses a
 * PopupWindow on detach, and kinds 1 and 2 remove the popup's global layout listener on detach.
 * Kind 3 acts once on attach. Any other kind registers the layout's e0 with the manager in d0 on
 * attach and unregisters it on detach.
 * Kinds 1-4, copies of appcompat's popup and material's layout internals that nothing builds, are not kept.
 */
package app.playback

import android.view.View
import android.widget.PopupWindow

class ViewAttachListener(
    val kind: Int,
    val target: Any,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        when (kind) {
            0 -> {}
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> (target as PopupWindow).dismiss()
        }
    }
}
