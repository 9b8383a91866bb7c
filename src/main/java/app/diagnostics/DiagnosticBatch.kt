/*
 * Groups diagnostic events under one id with a DiagnosticLoss record.
 */
package app.diagnostics

internal data class DiagnosticBatch(
    val id: String,
    val events: ArrayList<DiagnosticEvent>,
    val loss: DiagnosticLoss,
)
