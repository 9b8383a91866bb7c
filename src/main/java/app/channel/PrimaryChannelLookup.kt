/*
 * Forces a refresh of the live-directory policy and returns the primary-channel entry for this id,
 * or null if the map has none.
 */
package app.channel

import com.garvenix.orgs.data.remote.RemoteRepository

class PrimaryChannelLookup(private val channelId: String) {
    suspend operator fun invoke(): String? =
        RemoteRepository.refreshLiveDirectoryPolicy(true).primaryChannels[channelId]
}
