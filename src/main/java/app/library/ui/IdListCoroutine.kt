/*
 * Passes each id to RemoteRepository.hideHistory in order, awaiting each call. An exception stops
 * the remaining ids.
 */
package app.library.ui

import com.garvenix.orgs.data.remote.RemoteRepository

class IdListCoroutine(private val ids: ArrayList<String>) {
    suspend fun run() {
        val items = ids.iterator()
        while (items.hasNext()) {
            RemoteRepository.hideHistory(items.next())
        }
    }
}
