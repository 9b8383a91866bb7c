/*
 * Adapts a load callback to two plain functions. onLoaded receives the loaded ad, and a failure is
 * reported to the tracker as a load failure before onFailed runs. Any variant other than 0 takes
 * the else branch.
 */
package app.ads

import adsdk.AdLoadError
import adsdk.loading.LoadCallback
import com.google.android.gms.internal.ads.v9

class AdLoadCallback2(
    private val onLoaded: (v9) -> Unit,
    private val tracker: AdEventTracker,
    private val onFailed: () -> Unit,
    private val variant: Int,
) : LoadCallback<v9>() {

    // Both variants handle the callback the same way.
    override fun onAdLoaded(ad: v9) {
        when (variant) {
            0 -> {
                onLoaded(ad)
            }
            else -> {
                onLoaded(ad)
            }
        }
    }

    override fun onAdFailedToLoad(error: AdLoadError) {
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
