/*
 * The phases Tracing times; key names the phase in a report.
 */
package diagnostics

enum class TracePhase(val key: String) {
    PREPARATION("preparation"),
}
