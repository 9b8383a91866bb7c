/*
 * Reports a series bell acknowledgement only if this listener still belongs to the latest push
 * sync, the notification state it was built for is unchanged, and the series bell is stored as
 * exactly "1".
 */
package app.notifications

import app.library.SessionStore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SeriesBellListener(
    private val eventId: Long,
    private val seriesId: String,
    private val enabled: Boolean
) : OnCompleteListener<Void> {
    override fun onComplete(events: Task<Void>) {
        if (eventId != PushManager.syncSequence) return
        val desired = PushReportManager.areNotificationsEnabled(PushReportManager.appContext) &&
            SessionStore.sp.getBoolean("notify_series", true)
        if (enabled != desired) return
        if (SessionStore.sp.getString("bell_$seriesId", null) != "1") return
        PushReportManager.reportFollow(true, enabled && events.isSuccessful, seriesId)
    }
}
