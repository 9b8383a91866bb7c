/*
 * The part of the app a diagnostic event comes from; key is the label sent as the event's
 * component.
 */
package app.diagnostics

enum class AnalyticsArea(val key: String) {
    ACCOUNT("account"),
    AUTH("auth"),
    DOWNLOAD("download"),
    NETWORK("network"),
    PLAYBACK("playback"),
    RUNTIME("runtime"),
    SERVICE("service"),
    STARTUP("startup"),
    UI("ui"),
}
