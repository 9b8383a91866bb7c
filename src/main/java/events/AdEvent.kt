/*
 * The show of one ready ad that AdRequestCache.show hands the ad's callback: it tells the
 * caller's AdLifecycleListener that the ad opened, then ends once, with proceed (completed) or
 * cancel (dismissed without completing); either end lets the cache show again.
 */
package events

import app.ads.AdLifecycleListener
import app.ads.AdRequestCache
import app.callback.AdCallback
import java.util.concurrent.atomic.AtomicBoolean

class AdEvent(
    val cache: AdRequestCache,
    private val ended: AtomicBoolean,
    val callback: AdLifecycleListener,
    val signature: String,
) : AdCallback {
    fun open() {
        if (!ended.get()) callback.onOpen()
    }

    override fun proceed() {
        if (!ended.compareAndSet(false, true)) return
        cache.disabled = false
        callback.onComplete()
    }

    override fun cancel() {
        if (!ended.compareAndSet(false, true)) return
        cache.disabled = false
        callback.onDismiss()
    }
}
