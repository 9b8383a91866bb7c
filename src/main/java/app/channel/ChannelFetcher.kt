/*
 * Fetches one channel by id through RemoteRepository.channelFresh, always passing true.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository

internal object ChannelFetcher {
    suspend fun fetch(channelId: String): Channel? = RemoteRepository.channelFresh(channelId, true)
}
