/*
 * Loads one radio station, turning any failure except coroutine cancellation into null;
 * cancellation is rethrown so the calling scope still stops.
 */
package radio

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CancellationException

suspend fun fetchChannel(channelId: String, forceRefresh: Boolean): Channel? = try {
    RemoteRepository.channelFresh(channelId, forceRefresh)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
