/*
 * Fetches channel metadata for a key, optionally forcing a refresh, and returns the repository's
 * result, which may be null.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository

class ChannelLookupBlock(private val key: String, private val refresh: Boolean) {
    suspend operator fun invoke(): Channel? = RemoteRepository.fetchChannelMetadata(key, refresh)
}
