/*
 * What a sheet manager does with its sheet when the screen that owns it goes away (kind 5: close the
 * sheet, so no window outlives its activity).
 */
package app.overlay

import android.app.Dialog

class OverlayActions(private val kind: Int) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        if (dialog.isShowing) dialog.dismiss()
    }
}
