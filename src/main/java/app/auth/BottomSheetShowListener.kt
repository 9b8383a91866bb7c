/*
 * Adjusts a bottom sheet dialog each time it is shown, with the mode number choosing the
 * adjustment. Most modes take the dialog itself as target and call members of a
 * BottomSheetBehavior, either the dialog's own or one found from a child view by id. Some modes
 * also change the window's soft-input mode. The last branch expects a Triple instead, holding
 * the activity, a nested Triple with a content container, and the dialog, and it resizes the
 * sheet before touching its behavior.
 */
package app.auth

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import app.jobs.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.R

/**
 * target is typed Any, so each branch casts it. A target of the wrong type for the mode throws
 * ClassCastException when the dialog is shown.
 */
class BottomSheetShowListener(private val mode: Int, private val target: Any) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        val target = target
        when (mode) {
            0 -> {
                (target as BottomSheetDialog).behavior.skipCollapsed = true
                (target as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
                (target as BottomSheetDialog).window?.setSoftInputMode(16)
            }
            1 -> {
                (target as BottomSheetDialog).behavior.skipCollapsed = true
                (target as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
                (target as BottomSheetDialog).window?.setSoftInputMode(16)
            }
            2 -> {
                // The view is looked up by id inside the dialog. If the layout lacks it, the
                // branch does nothing instead of passing null to BottomSheetBehavior.from.
                val bottomSheet = (target as BottomSheetDialog).findViewById<View>(2131362320)
                if (bottomSheet != null) {
                    // BottomSheetBehavior.from throws IllegalArgumentException unless the view's
                    // layout params are CoordinatorLayout params with a BottomSheetBehavior
                    // attached.
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            3 -> {
                val bottomSheet = (target as BottomSheetDialog).findViewById<View>(2131362320)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            // These are the same two calls as in modes 7 and 8, but in the opposite order.
            4 -> {
                (target as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
                (target as BottomSheetDialog).behavior.skipCollapsed = true
            }
            // Modes 5, 9 and 10 share this body. Mode 6 makes the same calls on the dialog's own
            // behavior instead of a looked-up view.
            5 -> {
                val bottomSheet = (target as BottomSheetDialog).findViewById<View>(2131362320)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.isHideable = true
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            6 -> {
                (target as BottomSheetDialog).behavior.isHideable = true
                (target as BottomSheetDialog).behavior.skipCollapsed = true
                (target as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            7 -> {
                (target as BottomSheetDialog).behavior.skipCollapsed = true
                (target as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            8 -> {
                val behavior = (target as BottomSheetDialog).behavior
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            9 -> {
                val bottomSheet = (target as BottomSheetDialog).findViewById<View>(2131362320)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.isHideable = true
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            10 -> {
                val bottomSheet = (target as BottomSheetDialog).findViewById<View>(2131362320)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.isHideable = true
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            else -> {
                // Every mode outside 0 to 10, negatives included, ends up here.
                val bottomSheet = ((target as Triple<*, *, *>).third as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    // Let the sheet take 86% of the screen height.
                    val height = (((target as Triple<*, *, *>).first as BaseActivity).resources.displayMetrics.heightPixels * 0.86f).toInt()
                    val bottomSheetParams = bottomSheet.layoutParams
                    bottomSheetParams.height = height
                    // The params object is assigned back because only setting layoutParams makes
                    // the view apply the new height and request a layout.
                    bottomSheet.layoutParams = bottomSheetParams
                    // The container is reached through two levels of Triple: second of the
                    // target, then first of that.
                    val container: View = ((target as Triple<*, *, *>).second as Triple<*, *, *>).first as LinearLayout
                    val containerParams = container.layoutParams
                    containerParams.height = -1
                    container.layoutParams = containerParams
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.skipCollapsed = true
                    behavior.isHideable = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }
}
