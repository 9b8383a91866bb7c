/*
 * DiffUtil callback over two lists of keys: two rows are the same item, and have the same
 * contents, when their keys are equal. DownloadsFragment builds the keys from each row's type,
 * key and content, so a changed row shows as a removal and an insertion.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil

class ListDiffCallback(
    private val oldKeys: List<*>,
    private val newKeys: List<*>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldKeys.size

    override fun getNewListSize(): Int = newKeys.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldKeys[oldItemPosition] == newKeys[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldKeys[oldItemPosition] == newKeys[newItemPosition]
}
