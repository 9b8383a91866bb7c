/*
 * Computes retry delays by walking the load error's cause chain. A MediaCooldownException or an
 * HTTP 429 yields a computed wait. A relay-refresh error, or a 401/403/404/410 when shouldRetry
 * returns false, gives up, and everything else falls back to the default policy. For a 429, the next
 * allowed time is stored per origin in HttpDateUtils.DATE_CACHE, which GuardedDataSource reads to
 * block opens, and onRetryAfter receives the remaining wait.
 */
package app.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import app.ads.SessionRegistry
import app.panel.HttpDateUtils
import java.util.concurrent.ThreadLocalRandom

class RetryPolicy(
    val shouldRetry: (() -> Boolean)?,
    val onRetryAfter: ((Long) -> Unit)?,
) : DefaultLoadErrorHandlingPolicy(5) {

    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        var walk: Throwable? = info.exception
        // Walk up to 8 levels of the cause chain looking for a cooldown or an HTTP 429.
        repeat(8) {
            val cur = walk ?: return@repeat
            if (cur is MediaCooldownException) {
                onRetryAfter?.invoke(cur.retryAfterMs)
                // A cooldown over 90 s, or info.errorCount above 3, returns the fixed negative constant;
                // otherwise the cooldown's retryAfterMs is returned directly.
                return if (cur.retryAfterMs > 90_000L || info.errorCount > 3) {
                    C.TIME_UNSET
                } else {
                    cur.retryAfterMs
                }
            }
            if (cur is HttpDataSource.InvalidResponseCodeException && cur.responseCode == 429) {
                val hostKey = cur.dataSpec.uri.toString()
                val retryAfter = getHeaderValue(cur, "retry-after")
                val date = getHeaderValue(cur, "date")
                val loadErrorCount = info.errorCount
                val now = SessionRegistry.serverTimeMillis()
                val elapsed = SystemClock.elapsedRealtime()
                var adjusted: Long
                // Locking on the class serialises the read-modify-write of DATE_CACHE across
                // concurrent loaders.
                synchronized(HttpDateUtils::class.java) {
                    val delay = HttpDateUtils.computeRetryDelay(loadErrorCount, now, retryAfter, date)
                    val origin = HttpDateUtils.originOf(hostKey)
                    if (origin != null) {
                        // This saturates at Long.MAX_VALUE instead of overflowing. Keeping the
                        // later of the existing and new times means a shorter Retry-After never
                        // shortens a wait that is already recorded.
                        val nextAllowed = if (delay <= Long.MAX_VALUE - elapsed) {
                            elapsed + delay
                        } else {
                            Long.MAX_VALUE
                        }
                        val existing = HttpDateUtils.DATE_CACHE[origin]
                        HttpDateUtils.DATE_CACHE[origin] =
                            if (existing != null) maxOf(existing, nextAllowed) else nextAllowed
                        val wait = HttpDateUtils.cacheRemainingMillis(elapsed, hostKey)
                        adjusted = wait
                    } else {
                        adjusted = delay
                    }
                    // Beyond two errors, or with a wait over 90 s, -1 marks giving up. Otherwise
                    // 100 to 1000 ms of random jitter is added below; for example, 5000 becomes
                    // 5100 to 6000.
                    adjusted = if (loadErrorCount > 2 || adjusted > 90_000L) -1L else adjusted
                }
                val waitMs = HttpDateUtils.cacheRemainingMillis(SystemClock.elapsedRealtime(), hostKey)
                onRetryAfter?.invoke(waitMs)
                return if (adjusted == -1L) {
                    C.TIME_UNSET
                } else {
                    adjusted + ThreadLocalRandom.current().nextLong(100, 1001)
                }
            }
            walk = cur.cause
        }
        if (!isRelayRefreshRequired(info.exception)) {
            val sr = shouldRetry
            if (sr != null) {
                val code = getHttpStatusCode(info.exception)
                // When shouldRetry returns false, these four status codes stop retrying, and other
                // errors go to the base policy.
                if (!sr() && code in listOf(401, 403, 404, 410)) {
                    return C.TIME_UNSET
                }
            }
            return super.getRetryDelayMsFor(info)
        }
        return C.TIME_UNSET
    }

    companion object {
        fun getHeaderValue(carrier: HttpDataSource.InvalidResponseCodeException, name: String): String? {
            val headers = carrier.headerFields
            // Header names are matched case-insensitively, null keys are skipped, and only the
            // first value of the matching header is returned.
            val entry = headers.entries.firstOrNull { header ->
                header.key?.equals(name, ignoreCase = true) == true
            }
            val values = entry?.value
            return values?.firstOrNull()
        }
    }
}
