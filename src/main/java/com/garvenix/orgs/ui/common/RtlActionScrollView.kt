/*
 * A horizontal scroller for rows of action buttons laid out right to left: it starts at the
 * right-hand end, where the first action sits.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView

class RtlActionScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed && layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            val child = getChildAt(0) ?: return
            scrollTo((child.width - width).coerceAtLeast(0), 0)
        }
    }
}
