/*
 * Adapts a load callback to two plain functions. onLoaded receives the loaded ad, and a failure is
 * reported to the tracker as a load failure before onFailed runs. Any variant other than 0 takes
 * the else branch.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdLoadCallback2(
    private val onLoaded: (InterstitialAd) -> Unit,
    private val tracker: AdEventTracker,
    private val onFailed: () -> Unit,
    private val variant: Int,
) : InterstitialAdLoadCallback() {

    // Both variants handle the callback the same way.
    override fun onAdLoaded(ad: InterstitialAd) {
        when (variant) {
            0 -> {
                onLoaded(ad)
            }
            else -> {
                onLoaded(ad)
            }
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        when (variant) {
            0 -> {
                // The error reaches the tracker before onFailed, so any retry that onFailed starts
                // comes after the failure is recorded.
                tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
                onFailed()
            }
            else -> {
                tracker.reportFailure(error.domain, error.code, isLoadFailure = true)
                onFailed()
            }
        }
    }
}
