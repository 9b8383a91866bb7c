package app.extractor

/**
 * A quoted literal read by MediaRuleParser.readQuotedString: its unescaped text and the index just
 * past the closing quote.
 */
data class QuotedString(
    val value: String,
    val end: Int
)
