/*
 * Holds one library card's views, each looked up once, along with the adapter that made it, so
 * listeners can reach the adapter's state. The companion toggleSelection flips an item's id in the
 * adapter's selectedIds, rebinds only that item's row, then always fires onSelectionChanged.
 */
package app.library.ui

import android.view.View
import androidx.core.view.ViewCompat
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Item

class LibraryItemViewHolder(val adapter: LibraryAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val coverImage: ShapeableImageView = ViewCompat.requireViewById(itemView, R.id.item_cover)
    val titleText: TextView = ViewCompat.requireViewById(itemView, R.id.item_title)
    val detailsText: TextView = ViewCompat.requireViewById(itemView, R.id.item_details)
    val timeText: TextView = ViewCompat.requireViewById(itemView, R.id.item_time)
    val addButton: View = ViewCompat.requireViewById(itemView, R.id.item_add)
    val removeButton: View = ViewCompat.requireViewById(itemView, R.id.item_remove)
    val selectBox: CheckBox = ViewCompat.requireViewById(itemView, R.id.item_select)

    companion object {
        @JvmStatic
        fun toggleSelection(adapter: LibraryAdapter, item: Item) {
            // add returns false when the id is already present, so toggling the same id a second
            // time removes it.
            if (!adapter.selectedIds.add(item.id)) {
                adapter.selectedIds.remove(item.id)
            }
            // The row is found by id, not by holder position; if the item is no longer in items,
            // no row is refreshed, but the callback still runs.
            val position = adapter.items.indexOfFirst { it.id == item.id }.takeIf { it >= 0 }
            position?.let { adapter.notifyItemChanged(it) }
            adapter.onSelectionChanged.invoke()
        }
    }
}
