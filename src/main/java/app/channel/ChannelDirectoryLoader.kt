/*
 * Resolves a channel's directory through LiveProviderPriority and fetches that directory's channel
 * list from RemoteRepository.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.coroutines.cancellation.CancellationException

internal object ChannelDirectoryLoader {
    // Any failure, including resolving the directory, yields null.
    suspend fun load(channelId: String): List<Channel>? {
        return runCatching {
            val directory = LiveProviderPriority.channelDirectory(channelId)
            RemoteRepository.fetchChannels(directory)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
}
