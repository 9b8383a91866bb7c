/*
 * Receives one ADX interstitial preload result. A loaded ad goes to adHandler tagged "ADX", and a
 * failure is logged, reported, and passed on as a preload starting at the next provider.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import android.app.Application
import app.download.ActionInvoker
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdxInterstitialPreloadCallback(
    private val adHandler: ActionInvoker,
    private val manager: AdManager,
    private val tracker: AdEventTracker,
    private val application: Application,
    private val providers: List<AdRequirement?>,
    private val index: Int,
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        adHandler(ad, "ADX")
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        AdManager.logAd("INTER preload failed net=ADX code=${error.code} msg=${error.message}")
        tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
        // Each failure moves the index forward by one, so providers are tried in list order.
        manager.preloadInterstitial(application, providers, index + 1)
    }
}
