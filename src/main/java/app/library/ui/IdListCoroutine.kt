/*
 * Passes each id to RemoteRepository.hideHistory in order, awaiting each call. An exception stops
 * the remaining ids.
 */
package app.library.ui

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

class IdListCoroutine(private val ids: List<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val items = ids.iterator()
        while (items.hasNext()) {
            RemoteRepository.hideHistory(items.next())
        }
    }
}
