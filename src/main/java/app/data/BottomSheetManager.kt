/*
 * Keeps one kind of sheet (kind 10: AuthDialogs' sign-in and verification sheets) to one open at
 * a time per screen. show opens a sheet and runs the caller's callback when it is dismissed;
 * isShowing tells whether one is open over the activity; register tells whether a sheet is still
 * the open one, so work tied to it (a countdown) starts only while it shows.
 */
package app.data

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import app.ui2.DialogLifecycleObserver2
import app.ui2.DismissCleanup
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.lang.ref.WeakReference

class BottomSheetManager(val kind: Int, private val allowSeveral: Boolean) {
    // --- read and cleared by DialogLifecycleObserver2 and DismissCleanup ---
    /** The open sheet, as a WeakReference to it; null when none is open. */
    @JvmField var dialogRef: Any? = null
    /** The screen the open sheet shows over, as a WeakReference to it; cleared with dialogRef. */
    @JvmField var dialogState: Any? = null

    private fun openSheet(): Dialog? = (dialogRef as WeakReference<*>?)?.get() as Dialog?

    fun isShowing(activity: Activity): Boolean =
        !allowSeveral && (dialogState as WeakReference<*>?)?.get() === activity && openSheet()?.isShowing == true

    /**
     * The sheet is dismissed when its screen is destroyed (DialogLifecycleObserver2); once it is
     * dismissed (DismissCleanup) it stops being the open one and onDismiss runs.
     */
    fun show(onDismiss: () -> Unit, sheet: BottomSheetDialog, activity: AppCompatActivity) {
        val observer = DialogLifecycleObserver2(this, sheet, onDismiss)
        sheet.setOnDismissListener(DismissCleanup(activity, observer, this, sheet, onDismiss))
        if (activity.isFinishing || activity.isDestroyed) {
            onDismiss()
            return
        }
        dialogRef = WeakReference(sheet)
        dialogState = WeakReference(activity)
        activity.lifecycle.addObserver(observer)
        sheet.show()
    }

    fun register(sheet: Dialog): Boolean = openSheet() === sheet && sheet.isShowing

    /** Keeps a finished sheet that is showing as the open one, so isShowing sees it. */
    fun track(sheet: Dialog) {
        if (sheet.isShowing) dialogRef = WeakReference(sheet)
    }
}
