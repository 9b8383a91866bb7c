/*
 * Pairs an execution mode string with a numeric revision.
 */
package app.panel

data class ExecutionPolicy(
    val mode: String,
    val revision: Long,
)
