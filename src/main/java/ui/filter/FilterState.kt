/*
 * The catalog filter sheet's selections: genre, country and year sets, the order, the type and
 * work kinds, the minimum rating, the duration and the search text. An empty set or the default
 * value means no filter on that field.
 */
package ui.filter

data class FilterState(
    val countries: Set<String> = emptySet(),
    val genres: Set<String> = emptySet(),
    val years: Set<String> = emptySet(),
    val order: String = "created",
    val type: String = "all",
    val work: String = "any",
    val rating: Float = 0.0f,
    val duration: String = "any",
    val query: String = "",
) {
    /** genres and order under the names ContentLoadTask passes them by. */
    val genre: Set<String> get() = genres
    val orderBy: String get() = order

    // ContentLoadTask's other filters: FilterPanel sets none of them, so they keep these defaults.
    val formats: Set<String> get() = emptySet()
    val quarters: Set<String> get() = emptySet()
    val items: String get() = ""
    val strip: String get() = ""
    val inPlaylist: Boolean get() = false
    val sort: String get() = ""
}
