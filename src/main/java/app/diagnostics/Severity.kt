/*
 * How bad a diagnostic event is; key is the label sent as the event's severity.
 */
package app.diagnostics

enum class Severity(val key: String) {
    WARNING("warning"),
    ERROR("error"),
    FATAL("fatal"),
}
