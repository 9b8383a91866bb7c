/*
 * Runs the primary-channel lookup and the timed metadata lookup at the same time on the IO
 * dispatcher and returns both as a pair. Because of coroutineScope, a failure in one cancels the
 * other and is passed to the caller.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ChannelWithTitleLoader(private val key: String, private val refresh: Boolean) {
    suspend operator fun invoke(): Pair<Channel?, String?> = coroutineScope {
        val primary = async(Dispatchers.IO) { PrimaryChannelLookup(key)() }
        val channel = withContext(Dispatchers.IO) { ChannelLookupWithTimeout(key, refresh)() }
        channel to primary.await()
    }
}
