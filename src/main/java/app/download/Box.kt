/*
 * Immutable record of a box: its type string and the three Long values at, body and end.
 */
package app.download

data class Box(
    // region: properties
    @JvmField val at: Long,
    @JvmField val body: Long,
    @JvmField val end: Long,
    @JvmField val type: String,
    // endregion
)
