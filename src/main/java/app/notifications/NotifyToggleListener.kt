/*
 * Saves a topic acknowledgement only while the listener's sync sequence is current and the system
 * notification setting still equals the value it was built with.
 */
package app.notifications

import S4.c_2
import S4.o_2

class NotifyToggleListener(
    private val eventId: Long,
    private val enabled: Boolean
) : c_2 {
    override fun q(events: o_2) {
        if (eventId != PushManager.syncSequence) return
        val desired = PushReportManager.areNotificationsEnabled(PushReportManager.appContext)
        if (enabled != desired) return
        PushReportManager.saveTopicAck(enabled, events.l())
    }
}
