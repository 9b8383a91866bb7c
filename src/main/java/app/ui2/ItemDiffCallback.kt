/*
 * DiffUtil first calls the size methods, then areItemsTheSame to pair old and new rows, and then
 * areContentsTheSame on the pairs to decide which rows rebind. mode selects how both lists are
 * read at every call.
 */
package app.ui2

import app.home.BannerAnchor
import app.home.HomeAdapter2
import app.home.HomeItem
import app.home.HomeSectionItem
import androidx.recyclerview.widget.DiffUtil.Callback as DiffUtils

/**
 * DiffUtil callback with two modes.
 * Mode 0 compares two plain lists by equality; any other mode compares the
 * HomeItem entries of a HomeAdapter2 with a new list: banners by key,
 * sections by their keys and contents.
 */
class ItemDiffCallback(
    val oldSource: Any,
    val newList: List<Any?>,
    val mode: Int
) : DiffUtils() {

    override fun getOldListSize(): Int = when (mode) {
        0 -> (oldSource as List<*>).size
        else -> (oldSource as HomeAdapter2).items.size
    }

    /**
     * In the adapter mode newList must be an ArrayList, or the cast fails.
     */
    override fun getNewListSize(): Int = when (mode) {
        0 -> newList.size
        else -> (newList as ArrayList<*>).size
    }

    override fun areContentsTheSame(
        oldItemPosition: Int, newItemPosition: Int
    ): Boolean {
        if (mode == 0) return (oldSource as List<*>)[oldItemPosition] == newList[newItemPosition]
        val adapter = oldSource as HomeAdapter2
        val old = adapter.items[oldItemPosition] as HomeItem
        val new = (newList as ArrayList<*>)[newItemPosition] as HomeItem
        if (old is BannerAnchor && new is BannerAnchor) return old.key == new.key
        if (old is HomeSectionItem && new is HomeSectionItem) {
            // Contents match only if sectionSignature and every section list are equal, so any list that
            // differs rebinds the row.
            return adapter.sectionSignature(old.section) == adapter.sectionSignature(new.section) &&
                    old.section.posters == new.section.posters &&
                    old.section.slides == new.section.slides &&
                    old.section.actors == new.section.actors &&
                    old.section.companies == new.section.companies &&
                    old.section.matches == new.section.matches &&
                    old.section.carry == new.section.carry &&
                    old.section.buttons == new.section.buttons &&
                    old.section.channels == new.section.channels
        }
        // Mixed types or other HomeItem kinds never match, so they are removed and inserted again.
        return false
    }

    override fun areItemsTheSame(
        oldItemPosition: Int, newItemPosition: Int
    ): Boolean {
        // In mode 0 identity and contents both use equality, so a changed element shows up as a
        // removal plus an insertion, never as an in-place change.
        if (mode == 0) return (oldSource as List<*>)[oldItemPosition] == newList[newItemPosition]
        val adapter = oldSource as HomeAdapter2
        val old = adapter.items[oldItemPosition] as HomeItem
        val new = (newList as ArrayList<*>)[newItemPosition] as HomeItem
        if (old is BannerAnchor && new is BannerAnchor) return old.key == new.key
        if (old is HomeSectionItem && new is HomeSectionItem) {
            // Identity is looser than contents: a section with the same sectionKey and itemsType
            // but new posters is paired and rebound rather than reinserted.
            return adapter.sectionKey(old.section) == adapter.sectionKey(new.section) &&
                    old.section.itemsType == new.section.itemsType
        }
        return false
    }
}
