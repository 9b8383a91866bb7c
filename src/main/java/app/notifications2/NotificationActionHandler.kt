/*
 * Applies an open or delete action, chosen by type, to one notification in NotificationsActivity.
 * Broadcast notifications are remembered only in local SessionStore id sets, while other
 * notifications launch a block built from the item in the activity's coroutineScope. Either way,
 * the adapter's list is updated at once without waiting for that block. An open marks the matching
 * row read and then starts the route from the item's fields, and a delete removes the row and
 * shows the empty message when none are left.
 */
package app.notifications2

import app.library.SessionStore
import app.notifications.DeepLinkRouter
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import kotlinx.coroutines.launch

/**
 * Action handler: type 0 opens a notification, any other type deletes it.
 * Broadcast notifications are tracked in local id sets, other notifications
 * are handled in a coroutine.
 */
class NotificationActionHandler(
    val activity: NotificationsActivity,
    val type: Int
) : (AppNotification) -> Unit {

    override fun invoke(item: AppNotification) {
        when (type) {
            0 -> { // Open notification
                val ivAd = item.isBroadcast

                val broadcastId = item.id
                if (ivAd) {
                    if (!broadcastId.isBlank()) {
                        // 🧠 Mark as read locally
                        val readIds = SessionStore.getStringSet("notify_read_ids")
                        // add returns false for an id already in the set, so storage is written
                        // only when the id is new; a blank id is never stored.
                        if (readIds.add(broadcastId)) {
                            SessionStore.saveCsvSet("notify_read_ids", readIds)
                        }
                    }

                } else {
                    val mtCoroutine = MarkReadAction(item)
                    // The launch returns at once, so the adapter update below runs before the
                    // block finishes.
                    activity.coroutineScope.launch(block = mtCoroutine)
                }

                // ✅ Update UI instantly
                broadcastId.also { val clickedId = it
                    val adapter = activity.adapter
                    val mtItems = adapter.itemSource
                    // Only the first row with this id is changed; a row that is already read is
                    // left alone and not redrawn.
                    val itemIndex = mtItems.indexOfFirst {  val entry = it
                        entry.id == clickedId 
                    }
                    if (itemIndex >= 0) {
                        val mtPositionOrNull = mtItems.getOrNull(itemIndex)
                        val mtIsRead = mtPositionOrNull?.is_read ?: true
                        if (!mtIsRead) {
                            mtItems[itemIndex] = mtItems[itemIndex].copy(is_read = true)
                            adapter.notifyItemChanged(itemIndex)
                        }
                    }
                }

                // Open the topic/post/url/report
                DeepLinkRouter.routeExtraKeys
                // Routing runs after the read mark, whether or not a matching row was found in the
                // list.
                val extras = mapOf(
                    "route_type" to item.route_type,
                    "post_id" to item.post_id,
                    "series_post_id" to item.series_post_id,
                    "episode_id" to item.episode_id,
                    "url" to item.url,
                    "section" to item.section,
                    "report_id" to item.report_id,
                )
                DeepLinkRouter.startRoute(activity, extras)
            }
            // Delete notification
            else -> {
                val ivAd = item.isBroadcast

                val broadcastId = item.id
                if (ivAd) {
                    if (!broadcastId.isBlank()) {
                        // 🧠 Mark as removed locally
                        val goneIds = SessionStore.getStringSet("notify_gone_ids")
                        if (goneIds.add(broadcastId)) {
                            SessionStore.saveCsvSet("notify_gone_ids", goneIds)
                        }
                    }

                } else {
                    val mtCoroutine = DeleteNotificationAction(item)
                    activity.coroutineScope.launch(block = mtCoroutine)
                }

                // ✅ Remove instantly from UI
                broadcastId.also { val removedId = it
                    val adapter = activity.adapter
                    val mtItems = adapter.itemSource
                    // Only the first row with this id is removed; nothing is removed or notified
                    // when no row matches.
                    val itemIndex = mtItems.indexOfFirst { entry ->
                        val current = entry
                        current.id == removedId 
                    }
                    if (itemIndex >= 0) {
                        mtItems.removeAt(itemIndex)
                        adapter.notifyItemRemoved(itemIndex)
                    }
                }

                val mtItems = activity.adapter.itemSource
                // Checked after every delete, so removing the last row shows the no-notifications
                // text.
                if (mtItems.size == 0) {
                    activity.showEmptyMessage(
                        activity.getString(R.string.text_no_notifications),
                        false
                    )
                }
            }
        }
    }
}
