/*
 * Receives the outcome of one provider's load attempt for the app-open slot, then either stores
 * the ad in AdManager's shared state or moves on to the next provider. A shared AtomicBoolean lets
 * only the first callback of an attempt act. AdManager.isAppOpenValid decides whether this request
 * is still the current one.
 */
package app.ads

import android.app.Application
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.atomic.AtomicBoolean

class FallbackInterstitialCallback(
    private val loadGuard: AtomicBoolean,
    private val manager: AdManager,
    private val startTime: Long,
    private val placement: String,
    private val timeoutMillis: Long,
    private val requestId: String,
    private val tracker: AdEventTracker,
    private val source: String,
    private val application: Application,
    private val providers: List<String>,
    private val index: Int,
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        // compareAndSet lets exactly one of load or failure go on, and any later callback on the
        // same guard returns at once.
        if (!loadGuard.compareAndSet(false, true)) return
        if (!manager.isAppOpenValid(startTime, timeoutMillis, placement, requestId)) {
            // The loading flag is cleared only when startTime still equals
            // AdManager.loadGeneration, so a stale attempt cannot reset a flag that a newer load
            // owns.
            if (startTime == AdManager.loadGeneration) AdManager.appOpenLoading.set(false)
            tracker.sendEvent("failed", "not_shown", "lifecycle")
            return
        }
        tracker.reportLoad()
        AdManager.trackedRequests[ad] = tracker
        AdManager.appOpenAd = ad
        AdManager.appOpenLoadedAt = System.currentTimeMillis()
        AdManager.networkOf(source)
        AdManager.retryCount = 0
        AdManager.nextAttemptAt = 0L
        AdManager.appOpenLoading.set(false)
        // A waiting app-open display is posted to the main handler rather than run inside this
        // callback.
        if (AdManager.appOpenActive) AdManager.mainHandler.post { manager.showPendingFallbackOpen() }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        if (!loadGuard.compareAndSet(false, true)) return
        tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
        // The same startTime and requestId carry over to providers at index + 1, so a failure at
        // index 0 asks for providers[1].
        if (manager.isAppOpenValid(startTime, timeoutMillis, placement, requestId)) manager.loadAppOpenAd(application, providers, index + 1, startTime, placement, timeoutMillis, requestId)
        else if (startTime == AdManager.loadGeneration) AdManager.appOpenLoading.set(false)
    }
}
