/*
 * Runs the metadata lookup with a 30-second limit, turning ordinary exceptions into null.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

class ChannelLookupWithTimeout(private val key: String, private val refresh: Boolean) {
    suspend operator fun invoke(): Channel? = try {
        withTimeoutOrNull(30_000L) { ChannelLookupBlock(key, refresh)() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
