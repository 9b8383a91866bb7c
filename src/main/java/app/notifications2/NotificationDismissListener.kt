/*
 * Closing the notification permission dialog for category key shows every switch as stored
 * again: on if the category stayed on, off if "not now" turned it off.
 */
package app.notifications2

import android.content.DialogInterface
import com.garvenix.orgs.ui.notifications.NotificationsActivity

class NotificationDismissListener(
    private val activity: NotificationsActivity,
    private val key: String
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.bindSwitches()
    }
}
