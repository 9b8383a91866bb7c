/*
 * Holds one source's paging state: loaded items, next page, countries, and loading, failure and
 * initialization flags.
 */
package app.channelfilter

data class Cursor(
    val source: String,
    val items: MutableList<Any?> = mutableListOf(),
    var next: Int? = 0,
    var failed: Boolean = false,
    var initialized: Boolean = false,
    var loading: Boolean = false,
    var countries: List<Any?> = emptyList()
)
