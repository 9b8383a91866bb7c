/*
 * What the home view model remembers of the fetched home pages: the content revision they belong
 * to (payload), the next offset the server named, and whether the shown pages went stale after a
 * failed or outdated fetch. accept decides whether a fetched page replaces what is shown.
 */
package app.home

class HomePageCache {
    /** The content revision of the pages shown; "" before the first page. */
    @JvmField var payload: Any? = ""
    @JvmField var stale = false
    private var nextOffset: Int? = null
    private val loadedPages = HashSet<Int>()

    /**
     * True when page [pageIndex] is new, its revision differs from the one shown, or the shown
     * pages are stale; the page's revision and next offset are then kept.
     */
    fun accept(pageIndex: Int, revision: String, next: Int?): Boolean {
        val changed = stale || revision != payload || pageIndex !in loadedPages
        if (!changed) return false
        if (revision != payload) loadedPages.clear()
        payload = revision
        loadedPages.add(pageIndex)
        nextOffset = next
        stale = false
        return true
    }

    /** The offset of the next page to fetch, or null when the last page is shown. */
    fun currentOffset(): Int? = nextOffset
}
