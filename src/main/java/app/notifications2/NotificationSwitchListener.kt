/*
 * The notifications screen's category switches: kind 1 movies, 2 series, 3 channels and 0 the
 * general category. A change is saved (asking for the permission when one is switched on
 * without it) through NotificationsActivity.setNotificationEnabled.
 */
package app.notifications2

import android.widget.CompoundButton
import com.garvenix.orgs.ui.notifications.NotificationsActivity

class NotificationSwitchListener(
    private val activity: NotificationsActivity,
    private val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val category = when (kind) {
            1 -> "movies"
            2 -> "series"
            3 -> "channels"
            else -> "general"
        }
        activity.setNotificationEnabled(category, isChecked)
    }
}
