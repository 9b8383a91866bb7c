/*
 * requestLoad skips signatures that are cached, cooling down or recently requested. Otherwise it
 * bumps version and hands the units, plus an AdResponse tagged with that version, to the loader.
 * show consumes one ready entry and sets disabled, and nothing here resets disabled or cleared.
 */
package app.ads

import events.AdEvent
import app.media.AdResponse
import java.util.concurrent.atomic.AtomicBoolean

// Keeps loaded ads per signature and throttles repeated load requests
class AdRequestCache(
    val clock: DelayProvider,
    val loader: AdResultListener,
) {
    val readyAds = linkedMapOf<String, ReadyAd>()
    /**
     * Maps each signature to a (version, request time) pair, and only the time drives the
     * 30-second gate.
     */
    val lastRequestTimes = hashMapOf<String, Pair<Long, Long>>()

    // Cooldown tracking by ad ID
    val cooldowns = hashMapOf<String, Long>()

    // The max age of a cached ad in milliseconds is 55 minutes
    private val MAX_AGE_MS = 55 * 60 * 1000L // 55 minutes

    // The minimum time between requests for the same ad ID in milliseconds is 30 second
    private val REQUEST_COOLDOWN_MS = 30 * 1000L // 30 second
    var version = 0L
    var cleared = false
    var disabled = false

    /**
     * Sets cleared, so every method here bails out from then on, and moves version past any
     * version held by an outstanding AdResponse.
     */
    fun clear() {
        cleared = true
        version++
        readyAds.clear()
        lastRequestTimes.clear()
        cooldowns.clear()
    }

    // Check if an ad is cached and not older than the max age; an expired entry is dropped
    fun isCached(signature: String): Boolean {
        if (cleared) return false
        val ad = readyAds[signature] ?: return false
        val ttl = clock.getDelayMillis() - ad.timestamp
        // Example: an ad ready at 1,000 ms and checked at 3,301,000 ms has an age of 3,300,000 ms.
        // That is exactly 55 minutes, so it is dropped because the check is inclusive.
        if (ttl >= MAX_AGE_MS) {
            readyAds.remove(signature)
            return false
        }
        return true
    }

    // Request ad load if not cached or not in cooldown
    fun requestLoad(signature: String, units: ArrayList<AdUnitConfig>) {
        if (cleared || units.isEmpty()) return
        if (isCached(signature)) return
        val currentTime = clock.getDelayMillis()
        val cooldown = cooldowns[signature] ?: 0L
        // Holds an absolute deadline, and a missing entry reads as 0, which never blocks.
        if (currentTime < cooldown) return
        val last = lastRequestTimes[signature]
        if (last != null && currentTime - last.second < REQUEST_COOLDOWN_MS) return
        version++
        val currentVersion = version
        lastRequestTimes[signature] = currentVersion to currentTime
        val response = AdResponse(this, signature, currentVersion)
        // A synchronous throw cancels the response, but the attempt stays recorded, so a retry
        // still waits 30 s.
        runCatching { loader.onResult(signature, units.toList(), response) }
            .onFailure { response.cancel() }
    }

    // Show ad if cached and not disabled
    fun show(signature: String, show: Runnable, callback: AdLifecycleListener): Boolean {
        if (cleared || disabled || !isCached(signature)) return false
        val ready = readyAds.remove(signature) ?: return false
        disabled = true
        val event = AdEvent(this, AtomicBoolean(false), callback, signature)
        runCatching {
            show.run()
            ready.ad.onEvent(event)
        }.onFailure { event.cancel() }
        return true
    }

}
