/*
 * Gives grid cells and loading items one span each, while any other item, or a position past the
 * list's end, takes the grid's full span count.
 */
package app.home.adapter

import androidx.recyclerview.widget.GridLayoutManager
import com.garvenix.orgs.ui.search.SearchActivity

class SearchSpanSizeLookup(
    private val activity: SearchActivity
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(i: Int): Int {
        val adapter = activity.adapter
        return when (adapter.items.getOrNull(i)) {
            is Cell, is LoadingItem -> 1
            else -> activity.gridLayoutManager.spanCount
        }
    }
}
