package app.ui2

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Tells adapter, whose list has already been changed from old to new, which positions changed, so
 * only those rows are rebound. Items are matched and compared with equals.
 */
fun dispatchListDiff(adapter: RecyclerView.Adapter<*>, old: List<Any?>, new: List<Any?>) {
    DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size
        override fun getNewListSize(): Int = new.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]
    }).dispatchUpdatesTo(adapter)
}
