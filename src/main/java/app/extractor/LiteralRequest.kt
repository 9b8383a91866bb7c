package app.extractor

/**
 * Holds a path and token as an immutable value.
 */
internal data class LiteralRequest(
    val path: String,
    val token: String
)
