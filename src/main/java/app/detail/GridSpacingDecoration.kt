/*
 * Adds spacing around grid items. An item on the leading or trailing edge gets edgeSpacing on that
 * side, and inner sides get half of spacing so neighbours add up to one full gap. Every item also
 * gets half spacing above and below.
 */
package app.detail

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(
    private val edgeSpacing: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Unknown positions (NO_POSITION is -1) get no offset.
        if (position < 0) return

        val layoutManager = parent.layoutManager
        val gridManager = layoutManager as? GridLayoutManager
        val layoutParams = view.layoutParams as? GridLayoutManager.LayoutParams

        val isRTL = parent.layoutDirection == android.util.LayoutDirection.RTL
        val spanCount = gridManager?.spanCount ?: 1
        val spanStart = layoutParams?.spanIndex ?: 0
        val spanSize = layoutParams?.spanSize ?: spanCount

        // In RTL the start edge is the last span, e.g. spanCount 3, spanIndex 2 and spanSize 1
        // give 2+1==3; without a GridLayoutManager an item spans the whole row and touches both
        // edges.
        val isStartEdge = if (isRTL) (spanStart + spanSize == spanCount) else (spanStart == 0)
        val isEndEdge = if (isRTL) (spanStart == 0) else (spanStart + spanSize == spanCount)

        out.left = if (isStartEdge) edgeSpacing else spacing / 2
        out.right = if (isEndEdge) edgeSpacing else spacing / 2
        out.top = spacing / 2
        out.bottom = spacing / 2
    }
}
