/*
 * Suspending action that sends a read update for one notification, identified by its id.
 */
package app.notifications2

import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.data.remote.RemoteRepository

private val markReadAction: suspend (AppNotification) -> Unit = { n ->
    RemoteRepository.updateNotification("read", n.id)
}
