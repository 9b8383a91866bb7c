/*
 * Suspending action that sends a read update for one notification, identified by its id.
 */
package app.notifications2

import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.data.remote.RemoteRepository

private val markReadAction: suspend (AppNotification) -> Unit = { n ->
    RemoteRepository.updateNotification("read", n.id)
}

/** The read update of [item] as a coroutine body; NotificationActionHandler launches it when a notification opens. */
class MarkReadAction(private val item: AppNotification) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        markReadAction(item)
    }
}
