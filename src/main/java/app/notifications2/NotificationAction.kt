/*
 * The notifications screen's reload (kind 0: its fallback action, run again when a failed load
 * can be retried; kind 2: a pull-to-refresh). Both load the list again.
 */
package app.notifications2

import com.garvenix.orgs.ui.notifications.NotificationsActivity

class NotificationAction(private val activity: NotificationsActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.loadNotifications()
    }
}
