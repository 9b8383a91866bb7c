package app.extractor

/**
 * One media address that MediaRuleParser found in a page, with the MIME type its rule names.
 */
data class MediaSource(
    val url: String,
    val mimeType: String
)
