/*
 * Load callbacks for an ADX interstitial. On failure, b logs the error, reports it to the tracker
 * and runs onLoaded. On success, d shows the v9 ad through AdManager unless canShow or a finishing
 * or destroyed activity blocks it. It first reports the load and registers the ad in
 * trackedRequests.
 */
package app.ads

import H3.b_2
import android.app.Activity
import com.google.android.gms.internal.ads.v9
import w3.k

class AdxInterstitialListener(
    private val canShow: () -> Boolean,
    private val activity: Activity,
    private val onNoFill: (() -> Unit)?,
    private val onDismissed: () -> Unit,
    private val manager: AdManager,
    private val adCache: AdEventTracker,
    private val onLoaded: AdRetryAction,
    private val preload: Boolean,
    private val rewarded: Boolean,
    private val onRewarded: () -> Unit,
    private val interstitialId: String,
) : b_2() {
    override fun b(error: k) {
        val code = error.I
        manager.logAd("INTER failed net=ADX code=$code msg=${error.J}")
        adCache.reportFailure(error.K, code, true)
        onLoaded.invoke()
    }
    override fun d(interstitial: Any) {
        val ad = interstitial as v9
        if (!canShow() || activity.isFinishing || activity.isDestroyed) {
            (onNoFill ?: onDismissed).invoke()
            return
        }
        adCache.reportLoad()
        AdManager.trackedRequests.put(ad, adCache)
        manager.showInterstitial(activity, ad, "ADX", onLoaded, onDismissed,
            preload, rewarded, onRewarded, interstitialId)
    }
}
