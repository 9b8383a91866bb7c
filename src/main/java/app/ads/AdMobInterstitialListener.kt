/*
 * The AdMob counterpart of the ADX listener. b logs and reports a failed load, then invokes
 * onLoaded. d casts the result to a_2 and passes it to AdManager.showInterstitial tagged ADMOB.
 */
package app.ads

import H3.a_2
import H3.b_2
import android.app.Activity
import w3.k

class AdMobInterstitialListener(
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
        manager.logAd("INTER failed net=ADMOB code=$code msg=${error.J}")
        adCache.reportFailure(error.K, code, true)
        onLoaded.invoke()
    }
    override fun d(interstitial: Any) {
        val ad = interstitial as a_2
        if (!canShow() || activity.isFinishing || activity.isDestroyed) {
            (onNoFill ?: onDismissed).invoke()
            return
        }
        // The load is reported and the ad is mapped to this tracker only after the show checks
        // pass, just before display is requested.
        adCache.reportLoad()
        AdManager.trackedRequests.put(ad, adCache)
        manager.showInterstitial(activity, ad, "ADMOB", onLoaded, onDismissed,
            preload, rewarded, onRewarded, interstitialId)
    }
}
