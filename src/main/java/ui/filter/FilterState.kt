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
)
