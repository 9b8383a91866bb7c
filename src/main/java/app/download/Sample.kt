/*
 * Holds a sample's bytes and two flags; the data class equals compares the bytes array by
 * reference, not by content.
 */
package app.download

data class Sample(
    // region: properties
    val bytes: ByteArray,
    val picture: Boolean,
    val keyFrame: Boolean,
    // endregion
)
