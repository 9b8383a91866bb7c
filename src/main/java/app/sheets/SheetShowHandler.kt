/*
 * Runs when a bottom sheet is shown, chosen by kind. Kind 4 (the comment options sheet) opens the
 * sheet fully expanded and skips the collapsed state, so the whole option list and the submit
 * button are in view.
 */
package app.sheets

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class SheetShowHandler(
    private val kind: Int,
    private val dialog: BottomSheetDialog,
) : DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface?) {
        when (kind) {
            4 -> {
                dialog.behavior.skipCollapsed = true
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
