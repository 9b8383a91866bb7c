/*
 * Records whether an artifact was measured, along with its SHA-256 and size, and rejects
 * inconsistent combinations on construction.
 */
package app.library

data class ArtifactReport(
    val status: MeasurementStatus,
    val sha256: String,
    val bytes: Long
) {
    init {
        // A measured artifact needs a lowercase hex SHA-256 and a size; any other status carries neither.
        require(
            if (status == MeasurementStatus.MEASURED) {
                // For example, 64 lowercase hex digits with bytes 0, or above 268_435_456 (256
                // MiB), throw IllegalArgumentException.
                sha256.length == 64 &&
                    sha256.all { it in '0'..'9' || it in 'a'..'f' } &&
                    bytes in 1L..268_435_456L
            } else {
                sha256.isEmpty() && bytes == 0L
            }
        )
    }

    override fun toString(): String = "Report(status=$status, sha256=$sha256, bytes=$bytes)"
}
