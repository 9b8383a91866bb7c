/*
 * Plain value holder pairing an owner and source with a generation and live string.
 */
package app.diagnostics

data class DiagnosticBinding(
    val owner: String,
    val source: String,
    val generation: Long,
    val live: String,
)
