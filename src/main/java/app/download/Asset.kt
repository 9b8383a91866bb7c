/*
 * Describes one item to download: URL, name, optional byte range and key flag.
 */
package app.download

internal data class Asset(
    val url: String,
    val name: String,
    val range: Pair<Long, Long>?,
    val key: Boolean
)
