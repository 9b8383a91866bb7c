/*
 * Keeps one kind of sheet (kind 10: AuthDialogs' sign-in and verification sheets) to one open at
 * a time per screen. show opens a sheet and runs the caller's callback when it is dismissed;
 * isShowing tells whether one is open over the activity; register tells whether a sheet is still
 * the open one, so work tied to it (a countdown) starts only while it shows.
 */
package app.data

import android.app.Activity
import android.app.Dialog
import java.lang.ref.WeakReference

class BottomSheetManager(val kind: Int, private val allowSeveral: Boolean) {
    private var current: WeakReference<Dialog> = WeakReference(null)
    private var owner: WeakReference<Activity> = WeakReference(null)

    fun isShowing(activity: Activity): Boolean =
        !allowSeveral && owner.get() === activity && current.get()?.isShowing == true

    fun show(onDismiss: () -> Unit, sheet: Dialog, activity: Activity) {
        sheet.setOnDismissListener {
            if (current.get() === sheet) current = WeakReference(null)
            onDismiss()
        }
        if (activity.isFinishing || activity.isDestroyed) {
            onDismiss()
            return
        }
        current = WeakReference(sheet)
        owner = WeakReference(activity)
        sheet.show()
    }

    fun register(sheet: Dialog): Boolean = current.get() === sheet && sheet.isShowing

    // --- shella2 ---
    /** Keeps a finished sheet that is showing as the open one, so isShowing sees it. */
    fun track(sheet: Dialog) {
        if (sheet.isShowing) current = WeakReference(sheet)
    }
}
