/*
 * Holds one cause as an exception type name plus its message.
 */
package app.diagnostics

data class DiagnosticCause(
    val exceptionType: String,
    val message: String,
)
