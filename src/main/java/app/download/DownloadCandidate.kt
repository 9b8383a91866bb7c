/*
 * One downloadable media option from a page, with headers and audio variant.
 */
package app.download

data class DownloadCandidate(
    val sourcePage: String,
    val mediaUrl: String,
    val quality: String,
    val mimeType: String,
    val headers: Map<String, String>,
    val deliveryKind: String,
    val audioVariant: String
)
