/*
 * Suspending action that sends a delete update for one notification, identified by its id.
 */
package app.notifications2

import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.data.remote.RemoteRepository

private val deleteNotificationAction: suspend (AppNotification) -> Unit = { n ->
    RemoteRepository.updateNotification("delete", n.id)
}

/** The delete update of [item] as a coroutine body; NotificationActionHandler launches it when a notification is removed. */
class DeleteNotificationAction(private val item: AppNotification) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        deleteNotificationAction(item)
    }
}
