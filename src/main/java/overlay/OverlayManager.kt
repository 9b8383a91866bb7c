/*
 * The one overlay dialog shown over a screen at a time (current). show replaces the previous one;
 * dismiss closes it when it belongs to the given screen, so a screen starting new playback clears
 * what was left over it.
 */
package overlay

import android.app.Activity
import android.app.Dialog
import java.lang.ref.WeakReference

object OverlayManager {
    private var dialog: WeakReference<Dialog> = WeakReference(null)
    private var owner: WeakReference<Activity> = WeakReference(null)

    /** The overlay showing now, or null. */
    val current: Dialog?
        get() = dialog.get()?.takeIf { it.isShowing }

    fun show(activity: Activity, overlay: Dialog) {
        current?.dismiss()
        dialog = WeakReference(overlay)
        owner = WeakReference(activity)
        overlay.setOnDismissListener { if (dialog.get() === overlay) dialog = WeakReference(null) }
        overlay.show()
    }

    fun dismiss(activity: Activity) {
        val overlay = current ?: return
        if (owner.get() !== activity) return
        overlay.dismiss()
        dialog = WeakReference(null)
    }
}
