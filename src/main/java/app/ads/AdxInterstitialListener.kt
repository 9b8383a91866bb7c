/*
 * Load callbacks for an ADX interstitial. On failure, b logs the error, reports it to the tracker
 * and runs onLoaded. On success, d shows the v9 ad through AdManager unless canShow or a finishing
 * or destroyed activity blocks it. It first reports the load and registers the ad in
 * trackedRequests.
 */
package app.ads

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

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
) : InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        val code = error.code
        manager.logAd("INTER failed net=ADX code=$code msg=${error.message}")
        adCache.reportFailure(error.domain, code, true)
        onLoaded.invoke()
    }
    override fun onAdLoaded(interstitial: InterstitialAd) {
        val ad = interstitial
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
