/*
 * Times one phase from startTrace until finish. A finish asked to report sends the phase, its
 * duration and the failure (if any) to Diagnostics; a trace finishes once, later calls do nothing.
 */
package diagnostics

import android.os.SystemClock
import app.diagnostics.AnalyticsArea
import app.diagnostics.AnalyticsEvent
import app.diagnostics.Diagnostics
import app.diagnostics.Severity

object Tracing {
    @JvmStatic
    fun startTrace(): Trace = Trace(SystemClock.elapsedRealtime())

    class Trace(val startedAt: Long) {
        var durationMs = -1L
            private set

        fun finish(phase: TracePhase, error: Throwable? = null, report: Boolean) {
            if (durationMs >= 0L) return
            durationMs = SystemClock.elapsedRealtime() - startedAt
            if (!report) return
            val status = (error as? app.playback.PlaybackPreparationException)?.status ?: 0
            Diagnostics.report(
                AnalyticsArea.PLAYBACK,
                AnalyticsEvent.UI_FAILURE,
                if (error != null) Severity.ERROR else Severity.WARNING,
                error ?: IllegalStateException(phase.key + " took " + durationMs + " ms"),
                httpStatus = status.coerceAtLeast(0),
            )
        }
    }
}
