/*
 * Immutable record of a box: its type string and the three Long values at, body and end.
 */
package app.download

data class Box(
    // region: properties
    val at: Long,
    val body: Long,
    val end: Long,
    val type: String,
    // endregion
)
