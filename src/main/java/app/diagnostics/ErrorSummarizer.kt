/*
 * Turns a throwable into a DiagnosticDetail: its own message, then each cause (type and message)
 * down the chain, stopping at a cause that is its own cause or after eight causes.
 */
package app.diagnostics

object ErrorSummarizer {
    fun summarize(error: Throwable?): DiagnosticDetail {
        if (error == null) return DiagnosticDetail()
        val causes = mutableListOf<DiagnosticCause>()
        var cause = error.cause?.takeIf { it !== error }
        while (cause != null && causes.size < 8) {
            causes += DiagnosticCause(
                cause.javaClass.name.take(180),
                cause.message.orEmpty().take(240)
            )
            val next = cause.cause
            cause = if (next != null && next !== cause) next else null
        }
        return DiagnosticDetail(error.message.orEmpty().take(240), causes)
    }
}
