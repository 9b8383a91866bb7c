/*
 * Handles the events of one AdMob banner request for a container. An impression marks the
 * container shown, and a load failure either loads the fallback unit or clears the container. Work
 * after the tracker call stops once isContainerValid rejects the activity, container and timeout.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import adsdk.BannerEvents
import com.google.android.gms.ads.AdListener
import android.app.Activity
import android.view.ViewGroup

class AdmobBannerCallback(
    private val tracker: AdEventTracker,
    private val manager: AdManager,
    private val activity: Activity,
    private val container: ViewGroup,
    private val timeoutMillis: Long,
    private val fallbackId: String,
    private val primaryId: String,
    private val listener: BannerEvents,
) : AdListener() {
    override fun onAdClicked() = tracker.reportShown()

    override fun onAdImpression() {
        tracker.reportLoad()
        // Impressions are tracked first, even when the container is no longer valid.
        if (!manager.isContainerValid(activity, container, timeoutMillis)) return
        AdManager.markContainerShown(container)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        val code = error.code
        tracker.reportFailure(error.domain, code, isLoadFailure = true)
        if (!manager.isContainerValid(activity, container, timeoutMillis)) return
        AdManager.logAd("BANNER failed net=ADMOB code=$code msg=${error.message}")
        // The fallback is used only when it is set and differs from primaryId, so the unit that
        // just failed is never retried here. For example, primaryId "a" with fallbackId "a" clears
        // the container.
        if (fallbackId.isNotEmpty() && fallbackId != primaryId) {
            AdManager.destroyNativeAds(container)
            manager.loadBannerAd(activity, fallbackId, "", container, listener)
        } else {
            AdManager.clearContainer(container)
        }
    }
}
