/*
 * Looks up the channel for a match's channel key through the remote repository; any thrown error
 * yields null instead.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun fetchMatchChannel(m: Match): Channel? {
    val key = m.channel
    return try {
        RemoteRepository.capoFallbackChannel(key)
    } catch (_: Throwable) {
        null
    }
}
