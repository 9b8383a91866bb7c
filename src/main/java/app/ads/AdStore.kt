/*
 * The ads one AdController serves for one placement: the placement's ads of the current ad
 * configuration, taken when the controller loads and dropped when it changes placement or is
 * released. The ads SDK stand-in never fills, so nothing else is kept.
 */
package app.ads

import app.channel.AdHostRef
import app.jobs.BaseActivity

class AdStore(val host: BaseActivity, val placementId: String, val hostRef: AdHostRef) {
    val ads = ArrayList<Ad>()

    /** Takes the placement's ads from the current configuration; true when there is one. */
    fun load(): Boolean {
        val current = AdManager.getAdsFor(placementId)
        synchronized(ads) {
            ads.clear()
            ads.addAll(current)
            return ads.isNotEmpty()
        }
    }

    fun clear() {
        synchronized(ads) { ads.clear() }
    }
}
