/*
 * Handles one native ad request for a container. A click is reported, and a load failure on a
 * still-valid container destroys the container's native ads and asks AdManager for the next
 * attempt with the same providers.
 */
package app.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import android.app.Activity
import android.view.ViewGroup

class NativeAdCallback(
    private val tracker: AdEventTracker,
    private val manager: AdManager,
    private val activity: Activity,
    private val container: ViewGroup,
    private val timeoutMillis: Long,
    private val unitId: String,
    private val providers: List<String>,
    private val currentId: String,
    private val attempt: Int,
    private val primaryId: String,
) : AdListener() {
    override fun onAdClicked() = tracker.reportShown()

    override fun onAdFailedToLoad(error: LoadAdError) {
        val code = error.code
        tracker.reportFailure(error.domain, code, isLoadFailure = true)
        // Tracking happens before this check, and no further load starts for a container that is
        // rejected.
        if (!manager.isContainerValid(activity, container, timeoutMillis)) return
        AdManager.logAd("NATIVE failed net=${AdManager.networkOf(unitId)} code=$code msg=${error.message}")
        AdManager.destroyNativeAds(container)
        // Only attempt moves forward, while currentId and primaryId pass unchanged. A failure on
        // attempt 0 asks for attempt 1.
        manager.loadNativeAd(activity, providers, container, currentId, attempt + 1, primaryId)
    }
}
