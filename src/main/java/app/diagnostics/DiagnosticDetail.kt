/*
 * Groups a message with its list of causes; both default to empty when omitted.
 */
package app.diagnostics

data class DiagnosticDetail(
    val message: String = "",
    val causes: List<DiagnosticCause> = emptyList(),
)
