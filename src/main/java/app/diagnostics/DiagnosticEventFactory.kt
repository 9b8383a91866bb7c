/*
 * Builds and checks the context attached to diagnostic reports. create() reduces raw inputs to
 * allowed values, hashes the source URL and adds a fresh operation id. isValid() applies the same
 * rules again plus a size cap, and fromMap() rebuilds a context and refuses it unless isValid
 * passes.
 */
package app.diagnostics

import kotlinx.coroutines.withTimeoutOrNull
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

object DiagnosticEventFactory {
    /**
     * A content id that contains a run of 48 or more hex digits is dropped in create and rejected
     * in isValid.
     */
    private val SENSITIVE_TOKEN_REGEX = Pattern.compile("[a-fA-F0-9]{48,}")
    private const val TIMEOUT_MS = 12_000L

    /**
     * True only if awaitIdle returns true within TIMEOUT_MS; a timeout yields null and so false.
     */
    suspend fun waitForTimeout(): Boolean =
        withTimeoutOrNull(TIMEOUT_MS) { Diagnostics.awaitIdle() } == true

    fun buildOperation(): TrackedOperation {
        val base = Diagnostics.withStage("", "")
        val key = Diagnostics.currentOwnerKey
        // The reporting lambda needs the operation instance, which is only created afterwards.
        val ref = Ref.ObjectRef<TrackedOperation?>()
        val operation = TrackedOperation(
            key,
            Diagnostics::ownerEpoch,
            DispatchLambda(0, ref)
        )
        ref.element = operation
        // The ref is set before attach runs, so a report raised during attach can already read the
        // operation id.
        operation.attach(base)
        return ref.element ?: throw UninitializedPropertyAccessException("lateinit property operation has not been initialized")
    }

    fun create(
        kind: String = "",
        contentId: String = "",
        title: String = "",
        episode: String = "",
        source: String = "",
        stage: String = "",
        sourceUrl: String = "",
        episodeId: String = ""
    ): DiagnosticContext {
        val uri = runCatching { URI(sourceUrl) }.getOrNull()
        val host = uri?.host?.lowercase(Locale.ROOT)?.takeIf { it.matches(DiagnosticContext.HOST_PATTERN) }.orEmpty()
        var sourceRef = ""
        // sourceRef is the SHA-256 of the whole URL as 64 lowercase hex characters, set only for
        // an http or https URL whose host matches HOST_PATTERN; an unparsable URL or an ftp URL
        // leaves it empty.
        if (host.isNotEmpty() && uri?.scheme in listOf("http", "https")) {
            sourceRef = MessageDigest.getInstance("SHA-256")
                .digest(sourceUrl.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
        val operationId = UUID.randomUUID().toString()

        // Inputs that fail their rule become empty strings rather than raising an error; free text
        // is scrubbed and capped at 100, 60 and 80 characters.
        val event = DiagnosticContext(
            operationId = operationId,
            contentKind = kind.takeIf { it in DiagnosticContext.contentKinds }.orEmpty(),
            contentId = contentId.takeIf{ it.matches(DiagnosticContext.IDENTIFIER_PATTERN) && !SENSITIVE_TOKEN_REGEX.matcher(it).find() }.orEmpty(),
            title = sanitizeText(100, title),
            episode = sanitizeText(60, episode),
            episodeId = episodeId.takeIf { it.matches(DiagnosticContext.IDENTIFIER_PATTERN) }.orEmpty(),
            source = sanitizeText(80, source),
            sourceHost = host,
            sourceRef = sourceRef,
            stage = stage.takeIf { it in DiagnosticContext.operationStages }.orEmpty()
        ).fitWithinLimit()
        return event
    }

    /**
     * create under the names Diagnostics passes: content kind, label (title), the item's state
     * and the request URL.
     */
    fun create(
        content: String = "",
        label: String = "",
        episode: String = "",
        state: String = "",
        stage: String = "",
        api: String
    ): DiagnosticContext = create(kind = content, title = label, episode = episode, stage = stage, sourceUrl = api)
        .copy(state = sanitizeText(40, state))

    /**
     * create for the item on screen: its kind and label, what the user does with it (intent), the
     * access it needs and its state.
     */
    fun createForScreen(
        content: String = "",
        label: String = "",
        intent: String,
        access: String = "",
        state: String = "",
        episode: String = ""
    ): DiagnosticContext = create(kind = content, title = label, episode = episode).copy(
        intent = sanitizeText(40, intent),
        access = sanitizeText(40, access),
        state = sanitizeText(40, state)
    )

    fun isValid(value: DiagnosticContext): Boolean {
        // Every field check is skipped when the field is empty, so an empty field counts as absent
        // rather than invalid.
        if (value.operationId.isNotEmpty() && !ReportValidator.isUuid(value.operationId)) return false
        if (value.contentKind.isNotEmpty() && value.contentKind !in DiagnosticContext.contentKinds) return false
        if (value.contentId.isNotEmpty() && (!value.contentId.matches(DiagnosticContext.IDENTIFIER_PATTERN) || SENSITIVE_TOKEN_REGEX.matcher(value.contentId).find())) return false
        if (value.episodeId.isNotEmpty() && !value.episodeId.matches(DiagnosticContext.IDENTIFIER_PATTERN)) return false
        listOf("title", "episode", "source").forEach { field ->
            val text = when (field) {
                "title" -> value.title
                "episode" -> value.episode
                else -> value.source
            }
            if (text.isNotEmpty() && !text.matches(DiagnosticContext.TEXT_PATTERN)) return false
        }
        if (value.sourceHost.isNotEmpty() && !value.sourceHost.matches(DiagnosticContext.HOST_PATTERN)) return false
        if (value.sourceRef.isNotEmpty() && !value.sourceRef.matches(DiagnosticContext.SHA256_PATTERN)) return false
        if (value.stage.isNotEmpty() && value.stage !in DiagnosticContext.operationStages) return false
        if (value.network.isNotEmpty() && value.network !in listOf("online", "offline", "unknown")) return false
        // The UTF-8 byte lengths of the map's values must total at most 768; keys do not count,
        // and a multi-byte character counts two to four bytes.
        return value.toNonEmptyMap().values.sumOf { it.toByteArray(Charsets.UTF_8).size } <= 768
    }

    /**
     * A missing or null key becomes an empty string; a value of another type fails the cast with
     * ClassCastException.
     */
    fun fromMap(values: Map<String, Any?>): DiagnosticContext {
        val event = DiagnosticContext(
            operationId = values["operation_id"] as String? ?: "",
            contentKind = values["content_kind"] as String? ?: "",
            contentId = values["content_id"] as String? ?: "",
            title = values["title"] as String? ?: "",
            episode = values["episode"] as String? ?: "",
            episodeId = values["episode_id"] as String? ?: "",
            source = values["source"] as String? ?: "",
            sourceHost = values["source_host"] as String? ?: "",
            sourceRef = values["source_ref"] as String? ?: "",
            stage = values["stage"] as String? ?: "",
            network = values["network"] as String? ?: ""
        )
        // require throws IllegalArgumentException, so stored data that breaks any rule is refused.
        require(isValid(event))
        return event
    }

    fun sanitizeText(maxLength: Int, text: String): String {
        var sanitizeTextCodepointScratch = text
        // URLs and e-mail addresses are removed before the character filter, which would otherwise
        // split them into fragments that pass.
        sanitizeTextCodepointScratch = Pattern.compile("(?:https?|content|file)://\\S+", 66).matcher(sanitizeTextCodepointScratch).replaceAll(" ")
        sanitizeTextCodepointScratch = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").matcher(sanitizeTextCodepointScratch).replaceAll(" ")
        // Any run of 40 or more letters, digits, underscores or hyphens becomes a single space.
        sanitizeTextCodepointScratch = Pattern.compile("[A-Za-z0-9_-]{40,}").matcher(sanitizeTextCodepointScratch).replaceAll(" ")
        sanitizeTextCodepointScratch = Pattern.compile("[^\\p{L}\\p{N} ._()+:،/\\-]").matcher(sanitizeTextCodepointScratch).replaceAll(" ")
        sanitizeTextCodepointScratch = sanitizeTextCodepointScratch.trim()
        // Length is counted in UTF-16 units: with maxLength 3, "ab😀" is four units, so n is 3 and
        // char 2 is a high surrogate, which leaves "ab".
        val n = Math.min(maxLength, sanitizeTextCodepointScratch.length)
        // Do not cut a surrogate pair in half.
        val sanitizeTextCodepointLen = if (n > 0 && n < sanitizeTextCodepointScratch.length && Character.isHighSurrogate(sanitizeTextCodepointScratch[n - 1])) n - 1 else n
        return sanitizeTextCodepointScratch.substring(0, sanitizeTextCodepointLen)
    }
}
