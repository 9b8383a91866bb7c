/*
 * Saves a topic acknowledgement only while the listener's sync sequence is current and the system
 * notification setting still equals the value it was built with.
 */
package app.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class NotifyToggleListener(
    private val eventId: Long,
    private val enabled: Boolean
) : OnCompleteListener<Void> {
    override fun onComplete(events: Task<Void>) {
        if (eventId != PushManager.syncSequence) return
        val desired = PushReportManager.areNotificationsEnabled(PushReportManager.appContext)
        if (enabled != desired) return
        PushReportManager.saveTopicAck(enabled, events.isSuccessful)
    }
}
