/*
 * Per-origin pause for ApiClient.postTransport, under the name ApiClient calls:
 * BackoffGate keeps it. record hands a 429 or 503 and its Retry-After (delta seconds, or an HTTP
 * date read against the wall clock) to recordBackoff, the deadline kept on ApiClient's elapsed
 * realtime (BackoffGate's epoch); await suspends the next post there until it has passed.
 */
package transport

import app.panel.BackoffGate

object TransportThrottle {

    suspend fun await(origin: String, now: () -> Long) = BackoffGate.awaitBackoff(origin, now)

    fun record(origin: String, code: Int, retryAfter: String?, version: Long, now: Long) =
        BackoffGate.recordBackoff(origin, code, retryAfter.orEmpty(), System.currentTimeMillis(), now)
}
