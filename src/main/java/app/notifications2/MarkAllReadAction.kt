/*
 * Suspending action asking the remote repository to mark all notifications read.
 */
package app.notifications2

import com.garvenix.orgs.data.remote.RemoteRepository

private val markAllReadAction = suspend { RemoteRepository.updateNotification("read_all", "") }

/** The mark-all-read update as a coroutine body; the notifications screen's mark-all click launches it. */
class MarkAllReadAction : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        markAllReadAction()
    }
}
