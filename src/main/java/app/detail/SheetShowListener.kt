/*
 * When the season sheet comes up it opens fully and its list scrolls to the checked row.
 */
package app.detail

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import app.binding.BindingHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class SheetShowListener(
    private val sheet: BottomSheetDialog,
    private val binding: BindingHolder,
    private val selectedIndex: Int,
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val row = (binding.list as ViewGroup).getChildAt(selectedIndex) ?: return
        (binding.scroller as NestedScrollView).post { (binding.scroller as NestedScrollView).smoothScrollTo(0, row.top) }
    }
}
