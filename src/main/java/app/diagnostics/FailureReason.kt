/*
 * Why a traced operation failed, with the component, code and severity Diagnostics records it
 * under: EXPORT when a finished download could not be published to the gallery, RESOLVER_EMPTY
 * when no server gave a media URL for a download.
 */
package app.diagnostics

enum class FailureReason(
    val component: AnalyticsArea,
    val code: AnalyticsEvent,
    val severity: Severity,
) {
    EXPORT(AnalyticsArea.DOWNLOAD, AnalyticsEvent.DOWNLOAD_EXPORT, Severity.ERROR),
    RESOLVER_EMPTY(AnalyticsArea.DOWNLOAD, AnalyticsEvent.NETWORK_IO, Severity.ERROR),
}
