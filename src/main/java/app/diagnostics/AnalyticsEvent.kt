/*
 * What happened in a diagnostic event; key is the label sent as the event's code.
 */
package app.diagnostics

enum class AnalyticsEvent(val key: String) {
    ACCOUNT_SESSION_DENIED("account_session_denied"),
    ACCOUNT_SESSION_READY("account_session_ready"),
    ACCOUNT_SESSION_TEMPORARY("account_session_temporary"),
    ACCOUNT_SESSION_VAULT("account_session_vault"),
    DOWNLOAD_EXPORT("download_export"),
    HTTP_SERVER("http_server"),
    NETWORK_DNS("network_dns"),
    NETWORK_IO("network_io"),
    NETWORK_TIMEOUT("network_timeout"),
    NETWORK_TLS("network_tls"),
    PLAYBACK_NATIVE("playback_native"),
    PLAYBACK_RECOVERED("playback_recovered"),
    UI_FAILURE("ui_failure"),
    UNCAUGHT("uncaught"),
}
