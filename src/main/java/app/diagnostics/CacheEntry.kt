/*
 * The kinds of process exit that ExitReasonCollector records; label is the event code stored.
 */
package app.diagnostics

enum class CacheEntry(val label: String) {
    EXIT_NATIVE("exit_native_crash"),
    EXIT_CRASH("exit_crash"),
    EXIT_ANR("exit_anr"),
}
