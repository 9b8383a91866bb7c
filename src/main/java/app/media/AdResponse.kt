/*
 * One load that an AdRequestCache hands its loader (AdResultListener): the loaded ad comes back
 * through dispatch and waits in the cache under the request's signature, unless the cache was
 * cleared or a newer request for that signature replaced this one; cancel ends a load that
 * brought nothing (its 30 s gate stays).
 */
package app.media

import app.ads.AdEventCallback
import app.ads.AdRequestCache
import app.ads.ReadyAd
import java.util.concurrent.atomic.AtomicBoolean

class AdResponse(
    val cache: AdRequestCache,
    val signature: String,
    val version: Long,
) {
    private val settled = AtomicBoolean(false)

    fun dispatch(task: AdEventCallback) {
        if (settled.getAndSet(true) || cache.cleared) return
        if (cache.lastRequestTimes[signature]?.first != version) return
        cache.readyAds[signature] = ReadyAd(task, cache.clock.getDelayMillis())
    }

    fun cancel() {
        settled.set(true)
    }
}
