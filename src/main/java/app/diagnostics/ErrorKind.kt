/*
 * What a traced operation was doing when it failed, as TrackedOperation.report records it: the
 * stage it moves the operation to and the component and code Diagnostics files it under. DOWNLOAD
 * when a download's transfer threw, OPEN_UI when the prepared player could not be opened,
 * PREPARATION when a stream's metadata or session could not be prepared.
 */
package app.diagnostics

enum class ErrorKind(
    val stage: String,
    val component: AnalyticsArea,
    val code: AnalyticsEvent,
) {
    DOWNLOAD("download", AnalyticsArea.DOWNLOAD, AnalyticsEvent.NETWORK_IO),
    OPEN_UI("open_ui", AnalyticsArea.UI, AnalyticsEvent.UI_FAILURE),
    PREPARATION("preparation", AnalyticsArea.PLAYBACK, AnalyticsEvent.PLAYBACK_NATIVE),
}
