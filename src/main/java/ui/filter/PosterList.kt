/*
 * The posters the filter screen has loaded so far, page after page, in the order the server gave
 * them. keyOf gives each item's key (the poster id): a later page's item whose key is already held
 * is skipped, so a page that shifted while the catalog changed shows no poster twice.
 */
package ui.filter

import com.garvenix.orgs.data.model.Poster

class PosterList(val keyOf: (Any?) -> Any?) {
    val items = ArrayList<Poster>()

    fun itemKey(item: Any?): Any? = keyOf(item)

    /** Replaces everything with the first page. */
    fun replaceItems(newItems: List<Any?>) {
        items.clear()
        appendItems(newItems)
    }

    /**
     * A restoring refresh's first page. end (no further page) is kept by the fragment itself
     * (FilterFragment.reachedEnd), as for appendItems.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateItems(newItems: List<Any?>, end: Boolean) = replaceItems(newItems)

    /** Adds a further page, leaving out items whose key is already held. */
    fun appendItems(newItems: List<Any?>, @Suppress("UNUSED_PARAMETER") end: Boolean = false) {
        val keys = items.mapTo(HashSet()) { keyOf(it) }
        for (item in newItems) {
            if (keys.add(keyOf(item))) items.add(item as Poster)
        }
    }
}
