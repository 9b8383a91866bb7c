/*
 * Receives one AdMob interstitial preload result. A loaded ad goes to adHandler tagged "ADMOB",
 * and a failure is logged, reported to the tracker, and turned into a preload at the next
 * provider.
 */
package app.ads

import adsdk.AdLoadError
import adsdk.loading.LoadCallback
import adsdk.loading.LoadedInterstitial
import android.app.Application
import app.download.ActionInvoker

class AdmobInterstitialPreloadCallback(
    private val adHandler: ActionInvoker,
    private val manager: AdManager,
    private val tracker: AdEventTracker,
    private val application: Application,
    private val providers: List<AdRequirement?>,
    private val index: Int,
) : LoadCallback<LoadedInterstitial>() {
    override fun onAdLoaded(ad: LoadedInterstitial) {
        adHandler(ad, "ADMOB")
    }

    override fun onAdFailedToLoad(error: AdLoadError) {
        AdManager.logAd("INTER preload failed net=ADMOB code=${error.code} msg=${error.message}")
        tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
        // Moving forward by one per failure means the list is walked from index toward its end.
        manager.preloadInterstitial(application, providers, index + 1)
    }
}
