/*
 * Passes one id to RemoteRepository.hideHistory, and any exception propagates to the caller.
 */
package app.library.ui

import com.garvenix.orgs.data.remote.RemoteRepository

class SingleIdCoroutine(private val id: String) {
    suspend fun run() {
        RemoteRepository.hideHistory(id)
    }
}
