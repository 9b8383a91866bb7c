/*
 * Keeps one backoff deadline per origin, set from 429 and 503 responses, and lets callers suspend
 * until that deadline passes. recordBackoff writes deadlines, while awaitBackoff reads them and
 * clears expired ones.
 */
package app.panel

import app.proxy.ProxyUtils
import kotlinx.coroutines.delay
import java.util.concurrent.ConcurrentHashMap

object BackoffGate {
    val backoffByOrigin = ConcurrentHashMap<String, app.panel.RetryState>()

    // Only 429 and 503 start a backoff; a later deadline replaces an earlier one.
    @JvmStatic
    fun recordBackoff(
        origin: String,
        code: Int,
        headers: String,
        now: Long,
        epoch: Long,
    ) {
        if (code != 429 && code != 503) return
        // The deadline is whatever ProxyUtils.computeDelay returns for these headers, plus epoch.
        val until = ProxyUtils.computeDelay(now, headers, 0) + epoch
        // Locking makes the read-compare-write atomic, so two concurrent recordings cannot drop
        // the later deadline.
        synchronized(backoffByOrigin) {
            val prev = backoffByOrigin[origin]
            if (prev == null || prev.until < until) {
                backoffByOrigin[origin] = app.panel.RetryState(code, until)
            }
        }
    }

    // Suspends until the origin's backoff has passed; throws if it ends more than a minute from now.
    suspend fun awaitBackoff(origin: String, now: () -> Long) {
        // The ceiling is fixed at entry. If awaitBackoff starts at 0 and the deadline moves from
        // 45000 to 70000 during the wait, the next pass throws.
        val ceiling = now() + 60_000
        while (true) {
            val state = backoffByOrigin[origin] ?: return
            val remaining = state.until - now()
            when {
                remaining <= 0 -> {
                    // The two-argument remove only deletes this exact state, so a newer deadline
                    // recorded meanwhile stays in place.
                    backoffByOrigin.remove(origin, state)
                    return
                }
                now() + remaining > ceiling ->
                    throw app.panel.RetryWindowActiveException(state.code)
                else -> delay(remaining)
            }
        }
    }
}
