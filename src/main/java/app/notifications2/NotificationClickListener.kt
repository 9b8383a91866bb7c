package app.notifications2

import android.view.View
import app.home.HomeSectionAdapter
import com.garvenix.orgs.data.model.AppNotification

/**
 * Click on a notification row. Kind 0 (the row) hands the notification to the adapter's primary
 * handler (open it), kind 1 (the row's action button) to its secondary handler (remove it).
 */
class NotificationClickListener(
    private val adapter: HomeSectionAdapter,
    private val notification: AppNotification,
    private val kind: Int
) : View.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View?) {
        val handler = (if (kind == 0) adapter.primary else adapter.secondary) as (AppNotification) -> Unit
        handler(notification)
    }
}
