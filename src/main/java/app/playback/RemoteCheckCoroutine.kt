/*
 * Suspend lambda that refreshes RemoteRepository and then always returns true.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

val remoteCheck: suspend CoroutineScope.() -> Boolean = {
    RemoteRepository.refreshSession()
    true
}
