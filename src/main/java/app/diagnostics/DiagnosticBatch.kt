/*
 * Groups diagnostic events under one id with a DiagnosticLoss record.
 */
package app.diagnostics

data class DiagnosticBatch(
    val id: String,
    val events: ArrayList<DiagnosticEvent>,
    val loss: DiagnosticLoss,
)
