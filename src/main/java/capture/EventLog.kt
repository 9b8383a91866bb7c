/*
 * Records a playback event of the live channel screen (a source that failed to prepare or was
 * unavailable) with the HTTP status and the player's error, as a playback warning of the app's
 * diagnostics.
 */
package capture

import androidx.media3.common.PlaybackException
import app.diagnostics.AnalyticsArea
import app.diagnostics.AnalyticsEvent
import app.diagnostics.Diagnostics
import app.diagnostics.Severity

object EventLog {
    fun record(event: String, httpStatus: Int, failure: PlaybackException? = null) {
        Diagnostics.report(
            AnalyticsArea.PLAYBACK,
            AnalyticsEvent.PLAYBACK_NATIVE,
            Severity.WARNING,
            failure ?: IllegalStateException(event),
            httpStatus,
        )
    }
}
