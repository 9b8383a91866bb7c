/*
 * Asks a paged grid for its next page when a downward scroll brings the last rows into view. The
 * kind given at construction picks the owner's loader: 1 the filter screen's posters, 2 a
 * section's posters, 3 the companies list. Each loader keeps its own guards (a load already
 * running, the end reached), so a call here while one is running does nothing.
 */
package app.ui.handlers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.company.CompaniesActivity
import ui.filter.FilterFragment

class ScrollListener(private val kind: Int, private val owner: Any) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        // GridLayoutManager is a LinearLayoutManager; the next page is asked for once one of the
        // last four items shows.
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (manager.findLastVisibleItemPosition() < manager.itemCount - 4) return
        when (kind) {
            1 -> (owner as FilterFragment).loadPosters(false)
            2 -> (owner as SectionActivity).loadItems(false)
            else -> (owner as CompaniesActivity).loadPage(false)
        }
    }
}
