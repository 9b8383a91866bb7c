/*
 * The AdMob counterpart of the ADX listener. A failed load is logged and reported, then onLoaded
 * (the retry at the next unit) runs. A loaded InterstitialAd goes to AdManager.showInterstitial
 * tagged ADMOB.
 */
package app.ads

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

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
) : InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        val code = error.code
        manager.logAd("INTER failed net=ADMOB code=$code msg=${error.message}")
        adCache.reportFailure(error.domain, code, true)
        onLoaded.invoke()
    }
    override fun onAdLoaded(interstitial: InterstitialAd) {
        val ad = interstitial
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
