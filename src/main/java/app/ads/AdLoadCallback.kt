/*
 * Reports each loaded ad to the tracker, then wraps it with the weakly held reward task in a
 * display task or a retry task. The AdResponse dispatches whichever task was built.
 */
package app.ads

import app.media.AdResponse
import network.AdDisplayTask
import tasks.AdRetryTask
import java.lang.ref.WeakReference

class AdLoadCallback(
    private val cache: AdEventTracker,
    private val adRef: AdResponse,
    private val task: WeakReference<AdManager.RewardSuccessTask>,
    private val kind: Int,
) : Function1<Ad, Unit> {

    // kind picks the task that receives the loaded ad
    override fun invoke(ad: Ad) {
        // Only kind 0 builds an AdDisplayTask. Every other value, negatives included, takes the
        // retry path.
        when (kind) {
            0 -> {
                cache.reportLoad()
                val displayTask = AdDisplayTask(task, ad, cache)
                adRef.dispatch(displayTask)
            }
            else -> {
                cache.reportLoad()
                val retryTask = AdRetryTask(task, ad, cache, 11)
                adRef.dispatch(retryTask)
            }
        }
    }
}
