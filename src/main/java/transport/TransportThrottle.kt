/*
 * Per-origin pause for ApiClient.postTransport: record keeps, for an origin that answered 429 or
 * 503 with a Retry-After, the time until which no transport post is sent there; await suspends the
 * next post until that time has passed.
 */
package transport

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

object TransportThrottle {

    private const val MAX_WAIT_MS = 60_000L

    private class Hold(val until: Long, val version: Long)

    private val holds = ConcurrentHashMap<String, Hold>()

    suspend fun await(origin: String, now: () -> Long) {
        val hold = holds[origin] ?: return
        val wait = hold.until - now()
        if (wait > 0) {
            delay(wait.coerceAtMost(MAX_WAIT_MS))
        }
        holds.remove(origin, hold)
    }

    fun record(origin: String, code: Int, retryAfter: String?, version: Long, now: Long) {
        if (code != 429 && code != 503) {
            // Any other answer lifts an earlier hold on this origin.
            holds.remove(origin)
            return
        }
        val seconds = retryAfter?.trim()?.toLongOrNull() ?: return
        if (seconds <= 0) return
        holds[origin] = Hold(now + (seconds * 1000L).coerceAtMost(MAX_WAIT_MS), version)
    }
}
