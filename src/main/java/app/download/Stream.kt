/*
 * A playable stream: its URL, quality label, MIME type and headers.
 */
package app.download

data class Stream(
    val url: String,
    val quality: String,
    val mimeType: String,
    val headers: Map<String, String>
)
