/*
 * Scrolls the poster grid to the row of the poster whose key is itemId, using position as the
 * offset, after a load has posted it. It does nothing once the fragment's generation or requestId
 * has moved on.
 */
package ui.filter

import androidx.recyclerview.widget.GridLayoutManager
import app.ui2.AdRow as SectionHeader

/** Deferred poster-grid scroll to the row of a given item, posted on the RecyclerView. */
internal class ScrollToItemTask(
    private val fragment: FilterFragment,
    val loadId: Long,
    val sequence: Long,
    val itemId: String,
    val layoutManager: GridLayoutManager?,
    val position: Int,
) : Runnable {
    override fun run() {
        if (fragment.binding == null || loadId != fragment.generation || sequence != fragment.requestId) return
        val posters = fragment.posterAdapterData
        val index = posters.items.indexOfFirst { posters.itemKey(it) == itemId }
        val rows = fragment.genreAdapterData.rows
        // Adapter position of the index-th row that is not a section header.
        var counted = -1
        // Example: rows [header, a, b, header, c] with index 2 count 0, 1, 2 at rows 1, 2, 4, so
        // target is 4.
        val target = (0 until rows.size).firstOrNull { row ->
            val isItem = rows.getOrNull(row) !is SectionHeader
            if (isItem) counted++
            counted == index && isItem
        }
        if (index >= 0 && target != null) {
            layoutManager?.scrollToPositionWithOffset(target, position)
        }
    }
}
