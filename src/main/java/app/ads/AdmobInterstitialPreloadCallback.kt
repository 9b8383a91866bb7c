/*
 * Receives one AdMob interstitial preload result. A loaded ad goes to adHandler tagged "ADMOB",
 * and a failure is logged, reported to the tracker, and turned into a preload at the next
 * provider.
 */
package app.ads

import android.app.Application
import app.download.ActionInvoker
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdmobInterstitialPreloadCallback(
    private val adHandler: ActionInvoker,
    private val manager: AdManager,
    private val tracker: AdEventTracker,
    private val application: Application,
    private val providers: List<AdRequirement?>,
    private val index: Int,
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        adHandler(ad, "ADMOB")
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        AdManager.logAd("INTER preload failed net=ADMOB code=${error.code} msg=${error.message}")
        tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
        // Moving forward by one per failure means the list is walked from index toward its end.
        manager.preloadInterstitial(application, providers, index + 1)
    }
}
