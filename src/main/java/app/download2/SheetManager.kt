/*
 * Keeps at most one download bottom sheet open per activity. The server picker and the downloads
 * actions sheet ask it whether one is already open, hand it the dialog with its dismiss handler,
 * and let it show the dialog.
 */
package app.download2

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager
import java.util.WeakHashMap

class SheetManager {
    private val openSheets = WeakHashMap<Activity, Dialog>()

    /** True while a sheet handed over for [activity] is still showing. */
    fun isSheetOpen(activity: Activity): Boolean {
        openSheets.keys.removeAll { it.isDestroyed }
        return openSheets[activity]?.isShowing == true
    }

    /**
     * Records [dialog] as the sheet of [activity]; when it is dismissed it is forgotten and
     * [onDismiss] runs.
     */
    fun setDismissHandler(onDismiss: () -> Unit, dialog: Dialog, activity: Activity) {
        openSheets.keys.removeAll { it.isDestroyed }
        openSheets[activity] = dialog
        dialog.setOnDismissListener {
            if (openSheets[activity] === dialog) openSheets.remove(activity)
            onDismiss()
        }
    }

    /** Shows [dialog]; false when the window is gone and the sheet could not be shown. */
    fun show(dialog: Dialog): Boolean = try {
        dialog.show()
        true
    } catch (e: WindowManager.BadTokenException) {
        false
    }
}
