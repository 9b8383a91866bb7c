/*
 * Reports a bell acknowledgement only when the session generation is unchanged and both the stored
 * bell flag and the computed notify state still match what the listener captured.
 */
package app.notifications

import app.library.SessionStore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class BellKeyListener(
    private val eventId: Long,
    private val seriesId: String,
    private val enabled: Boolean,
    private val notifyFlag: Boolean
) : OnCompleteListener<Void> {
    override fun onComplete(events: Task<Void>) {
        if (eventId != SessionStore.sessionGeneration) return
        // A missing key counts as off, since only the exact value "1" means on.
        if ((SessionStore.sp.getString("bell_$seriesId", null) == "1") != enabled) return
        val desiredNotify = enabled &&
            PushReportManager.areNotificationsEnabled(PushReportManager.appContext) &&
            SessionStore.sp.getBoolean("notify_series", true)
        if (notifyFlag != desiredNotify) return
        PushReportManager.reportFollow(enabled, notifyFlag && events.isSuccessful, seriesId)
    }
}
