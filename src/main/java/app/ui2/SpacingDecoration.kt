/*
 * Adds item offsets in a RecyclerView: 4 px on top of every item after the first and 4 px below
 * every item, with left and right offsets set by the column.
 */
package app.ui2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Items with no adapter position (-1), such as ones being removed, keep their existing
        // offsets.
        if (position == -1) return
        // Taking the position modulo 1 always gives 0, so left and right are always 0. For
        // example, position 3 gives top 4 and bottom 4, while position 0 gives top 0.
        val column = position % 1
        outRect.left = if (column == 0) 0 else 4
        outRect.right = if (column == 0) 0 else 4
        outRect.top = if (position >= 1) 4 else 0
        outRect.bottom = 4
    }
}
