/*
 * Identifies a poster by id together with its start offset; equality compares both.
 */
package app.home

data class PosterAnchor(
    val id: String,
    val startOffset: Int,
)
