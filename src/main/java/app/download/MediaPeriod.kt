/*
 * Groups one period's downloaded parts with that period's duration value.
 */
package app.download

data class MediaPeriod(
    @JvmField
    val parts: List<EncryptedPart>,
    val durationUs: Long,
)
