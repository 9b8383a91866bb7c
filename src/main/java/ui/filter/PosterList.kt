/*
 * The posters the filter screen has loaded so far, page after page, in the order the server gave
 * them. keyOf gives each item's key (the poster id): a later page's item whose key is already held
 * is skipped, so a page that shifted while the catalog changed shows no poster twice.
 */
package ui.filter

class PosterList(val keyOf: (Any?) -> Any?) {
    val items = ArrayList<Any?>()

    /** Replaces everything with the first page. */
    fun replaceItems(newItems: List<*>) {
        items.clear()
        appendItems(newItems)
    }

    /** Adds a further page, leaving out items whose key is already held. */
    fun appendItems(newItems: List<*>) {
        val keys = items.mapTo(HashSet()) { keyOf(it) }
        for (item in newItems) {
            if (keys.add(keyOf(item))) items.add(item)
        }
    }
}
