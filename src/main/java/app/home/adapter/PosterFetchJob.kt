/*
 * Reports a selected search poster's id to the remote repository. Cancellation is rethrown so the
 * coroutine still stops, and any other failure is silently dropped.
 */
package app.home.adapter

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CancellationException

private suspend fun posterFetchJob(poster: Poster) {
    try {
        RemoteRepository.reportSearchSelected(poster.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return
    }
}
