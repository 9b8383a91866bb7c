/*
 * Reads a Retry-After value as BackoffGate records it: delta seconds or an HTTP date, measured
 * from now, never less than the minimum given; an unreadable value gives the minimum.
 */
package app.proxy

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ProxyUtils {

    /** The delay in milliseconds that [retryAfter] asks for at [now] (epoch milliseconds). */
    @JvmStatic
    fun computeDelay(now: Long, retryAfter: String, minimum: Long): Long {
        val value = retryAfter.trim()
        val delay = value.toLongOrNull()?.takeIf { it >= 0 }?.let { it * 1_000L }
            ?: runCatching {
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("GMT") }
                    .parse(value)!!.time - now
            }.getOrNull()
            ?: minimum
        return maxOf(delay, minimum)
    }
}
