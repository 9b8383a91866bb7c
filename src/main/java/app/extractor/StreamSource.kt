/*
 * Holds a stream URL and quality label, plus an optional MIME type, headers and HTTPS settings.
 */
package app.extractor

class StreamSource(
    val url: String,
    val quality: String,
    val mimeType: String = "",
    val headers: Map<String, String> = emptyMap(),
    val preferHttps: Boolean = false,
    val deviceHttpsPorts: Set<Int> = emptySet()
)
