/*
 * Suspending block that sends the action "clear" with an empty second argument to
 * RemoteRepository.updateNotification.
 */
package app.notifications2

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the "clear" notification action to the remote repository.
 */
class ClearDataCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        RemoteRepository.updateNotification("clear", "")
    }
}
