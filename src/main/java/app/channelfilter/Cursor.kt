/*
 * Holds one source's paging state: loaded items, next page, countries, and loading, failure and
 * initialization flags.
 */
package app.channelfilter

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Country

data class PagingCursor(
    val source: String,
    val items: MutableList<Channel> = mutableListOf(),
    var next: Int? = 0,
    var failed: Boolean = false,
    var initialized: Boolean = false,
    var loading: Boolean = false,
    var countries: List<Country> = emptyList()
) {
    /** The channels loaded so far. */
    val channels: List<Channel> get() = items

    /** The offset of the next page; null once the last page is in. */
    val cursor: Int? get() = next

    val hasMore: Boolean get() = next != null
}
