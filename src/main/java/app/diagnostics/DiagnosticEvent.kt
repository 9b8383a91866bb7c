/*
 * Holds one recorded diagnostic, and describe() renders it as text in a fixed order: core fields
 * one per line, then the detail, then the context entries as key: value, then the frame lines
 * joined by commas.
 */
package app.diagnostics

data class DiagnosticEvent(
    val eventId: String,
    val occurredAt: Long,
    val component: String,
    val code: String,
    val severity: String,
    val exceptionType: String,
    val frames: List<String>,
    val screen: String,
    val httpStatus: Int,
    val count: Int,
    val ownerContext: String,
    val ownerTag: String,
    val sourceTag: String,
    val detail: DiagnosticDetail,
    val recordedBuild: Int?,
    val context: DiagnosticContext,
    val frameLines: List<Int>
) {
    /** What addEntry merges repeats on: the event less its id, time and count. */
    val mergeKey: DiagnosticEvent
        get() = copy(eventId = "", occurredAt = 0L, count = 0)

    fun describe(): String {
        val fields = listOf(
            component,
            code,
            severity,
            exceptionType,
            frames.joinToString("|"),
            screen,
            httpStatus.toString(),
            ownerContext,
            ownerTag,
            sourceTag,
            recordedBuild?.toString().orEmpty()
        ).joinToString("\n")
        // An empty detail adds nothing, so no blank line is inserted before the context.
        val detailText = if (detail.message.isEmpty() && detail.causes.isEmpty()) "" else "\n$detail"
        // Blanking operationId on a copy keeps the per-operation id out of the rendered context.
        val contextText = context.copy(operationId = "").toNonEmptyMap().entries.joinToString("\n") {
            "${it.key}: ${it.value}"
        }
        return "$fields$detailText\n$contextText\n${frameLines.joinToString(",")}"
    }
}
