/*
 * Retry-After bookkeeping for media hosts. RetryPolicy records in DATE_CACHE, per origin
 * (scheme://host:port), the elapsedRealtime before which no new open should start, and
 * GuardedDataSource asks cacheRemainingMillis before opening. computeRetryDelay reads Retry-After
 * as seconds or as an HTTP date (measured from the response's Date when it has one); without one
 * the wait doubles with each error from one second.
 */
package app.panel

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object HttpDateUtils {
    @JvmField
    val DATE_CACHE = HashMap<String, Long>()

    /** "https://cdn.example:8443/a/b.ts" gives "https://cdn.example:8443"; null when there is no host. */
    fun originOf(url: String): String? {
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        return "$scheme://$host:$port"
    }

    /** Milliseconds left before url's origin may be opened again, 0 when none is recorded. */
    fun cacheRemainingMillis(nowElapsed: Long, url: String): Long {
        val origin = originOf(url) ?: return 0L
        val until = synchronized(HttpDateUtils::class.java) { DATE_CACHE[origin] } ?: return 0L
        return (until - nowElapsed).coerceAtLeast(0L)
    }

    /** The wait a 429 asks for: 120 gives 120_000; an HTTP date gives its distance from date (or now). */
    fun computeRetryDelay(errorCount: Int, nowMillis: Long, retryAfter: String?, date: String?): Long {
        val value = retryAfter?.trim().orEmpty()
        value.toLongOrNull()?.let { return (it * 1000L).coerceAtLeast(0L) }
        val at = parseHttpDate(value)
        if (at != null) {
            val base = parseHttpDate(date?.trim().orEmpty()) ?: nowMillis
            return (at - base).coerceAtLeast(0L)
        }
        return 1000L shl (errorCount - 1).coerceIn(0, 6)
    }

    private fun parseHttpDate(value: String): Long? =
        if (value.isEmpty()) null
        else runCatching {
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(value)?.time
        }.getOrNull()
}
