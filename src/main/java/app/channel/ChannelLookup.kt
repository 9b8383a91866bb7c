/*
 * Fetches a channel's comments from RemoteRepository by provider id.
 */
package app.channel

import com.garvenix.orgs.data.remote.RemoteRepository

internal object ChannelLookup {
    suspend fun lookup(providerId: String) = RemoteRepository.channelComments(providerId)
}
