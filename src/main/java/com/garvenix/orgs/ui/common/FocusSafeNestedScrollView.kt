/*
 * Scroll container that hides stale focus. findFocus walks up from the view its parent class
 * reports and returns that view only if this scroll view is one of its ancestors.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView

class FocusSafeNestedScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs, 0) {
    //Only reports focus that still sits inside this view's own hierarchy.
    override fun findFocus(): View? {
        val focused = super.findFocus() ?: return null
        var candidate: View? = focused

        while (candidate != null) {
            if (candidate === this) {
                return focused
            }

            // A parent that is not a View, or no parent at all, ends the walk, so a detached
            // focused view yields null.
            candidate = candidate.parent as? View
        }

        return null
    }
}
