/*
 * Holds optional diagnostic context fields and shrinks them to a UTF-8 byte budget. fitWithinLimit
 * repeatedly measures the values from toNonEmptyMap and trims title, then source, then episode one
 * character at a time with truncate, finally clearing host and ref. It then checks the trimmed
 * result against DiagnosticEventFactory.isValid. The companion holds the budget, the allowed kinds
 * and stages, and the value patterns.
 */
package app.diagnostics

data class DiagnosticContext(
    val operationId: String = "",
    val contentKind: String = "",
    val contentId: String = "",
    val title: String = "",
    val episode: String = "",
    val episodeId: String = "",
    val source: String = "",
    val sourceHost: String = "",
    val sourceRef: String = "",
    val stage: String = "",
    val network: String = "",
    // What the user was doing with the item (intent), the access it needed, the item's state, how
    // the report is delivered (background, final or live) and how far the event can be trusted.
    // They steer eviction and are not part of the persisted map.
    val intent: String = "",
    val access: String = "",
    val state: String = "",
    val delivery: String = "",
    val credibility: Credibility = Credibility.UNCONFIRMED,
) {
    // Shortens title, source and episode one character at a time (then clears the source host and ref)
    // until the non-empty values fit into the byte budget.
    internal fun fitWithinLimit(): DiagnosticContext {
        var current = this
        // Only values count toward the budget, not keys, and empty fields add nothing; for
        // example, a 770-byte total with an ASCII title takes two passes and ends at 768.
        while (current.toNonEmptyMap().values.sumOf { it.toByteArray(Charsets.UTF_8).size } > MAX_CONTEXT_BYTES) {
            current = when {
                current.title.isNotEmpty() -> current.copy(title = current.title.truncate())
                current.source.isNotEmpty() -> current.copy(source = current.source.truncate())
                current.episode.isNotEmpty() -> current.copy(episode = current.episode.truncate())
                current.sourceHost.isNotEmpty() || current.sourceRef.isNotEmpty() -> current.copy(sourceHost = "", sourceRef = "")
                else -> return DiagnosticContext()
            }
        }
        // If validation rejects the trimmed context, every field is dropped instead of returning
        // partial data.
        return current.takeIf(DiagnosticEventFactory::isValid) ?: DiagnosticContext()
    }

    // The names Diagnostics reads this context under: the content kind, the request's host and
    // its URL reference, and the byte-budget trim.
    val content: String get() = contentKind
    val apiHost: String get() = sourceHost
    val apiPath: String get() = sourceRef

    internal fun sanitized(): DiagnosticContext = fitWithinLimit()

    fun copy(content: String, apiHost: String, apiPath: String, stage: String): DiagnosticContext =
        copy(contentKind = content, sourceHost = apiHost, sourceRef = apiPath, stage = stage)

    /**
     * Keys keep this fixed order because both linkedMapOf and the LinkedHashMap target preserve
     * insertion order.
     */
    internal fun toNonEmptyMap(): LinkedHashMap<String, String> = linkedMapOf(
        "operation_id" to operationId,
        "content_kind" to contentKind,
        "content_id" to contentId,
        "title" to title,
        "episode" to episode,
        "episode_id" to episodeId,
        "source" to source,
        "source_host" to sourceHost,
        "source_ref" to sourceRef,
        "stage" to stage,
        "network" to network,
    ).filterTo(LinkedHashMap()) { it.value.isNotEmpty() }

    // Drops the last character, keeping a trailing surrogate pair together.
    private fun String.truncate(): String {
        val keep = if (length >= 2 && this[lastIndex].isLowSurrogate() && this[length - 2].isHighSurrogate()) 2 else 1
        return dropLast(keep)
    }

    /** Lower ranks are evicted first when the event store is full. */
    enum class Credibility(val rank: Int) { UNCONFIRMED(0), CONFIRMED(1) }

    companion object {
        private const val MAX_CONTEXT_BYTES = 768
        private const val MAX_TEXT_CHARACTERS = 120
        private const val MAX_HOST_CHARACTERS = 253
        val contentKinds = setOf("movie", "series", "episode", "anime", "channel", "match", "radio", "section", "account", "download", "update", "startup")
        val operationStages = setOf(
            "startup", "request", "resolve", "extract", "prepare", "stream_open", "stream_read", "decode", "render",
            "download_resolve", "download_transfer", "export_prepare", "export_mux", "export_write", "export_publish",
            "update_fetch", "update_download", "update_install", "login", "session_refresh", "session_recovery",
        )
        /**
         * Identifiers are 1 to 120 ASCII letters, digits, underscores, colons or hyphens.
         */
        val IDENTIFIER_PATTERN = Regex("[A-Za-z0-9_:-]{1,$MAX_TEXT_CHARACTERS}")
        val SHA256_PATTERN = Regex("[a-f0-9]{64}")
        /**
         * A host must start and end with a lowercase letter or digit, with at most 251 characters
         * between, so 253 in total; a single character such as "a" also matches.
         */
        val HOST_PATTERN = Regex("[a-z0-9](?:[a-z0-9.-]{0,${MAX_HOST_CHARACTERS - 2}}[a-z0-9])?")
        val TEXT_PATTERN = Regex("[\\p{L}\\p{N} ._()+:\u060c/\\-]{1,$MAX_TEXT_CHARACTERS}")
    }
}
