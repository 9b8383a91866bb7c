/*
 * Handles the result of one load in a rewarded series. A loaded ad joins the series' ready queue
 * together with its tracker, and a failure makes the series try the next ad unit.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedSeriesLoadCallback(
    private val tracker: AdEventTracker,
    private val series: RewardedSeriesManager,
    private val unitId: String,
    private val index: Int,
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        tracker.reportLoad()
        // A late ad is dropped, but onRequestFinished still runs so that pendingLoads stays
        // balanced.
        if (series.destroyed.get() || series.activity.isFinishing || series.activity.isDestroyed) {
            series.onRequestFinished()
            return
        }
        series.readyQueue.offer(ad)
        series.trackers[ad] = tracker
        series.onRequestFinished()
        series.listener.onProgress(series.readyQueue.size)
        // This resumes a tryShow that found the queue empty. The empty string makes tryShow use
        // the ssvData it saved earlier.
        if (series.waitingForAd && !series.busy) {
            series.waitingForAd = false
            series.tryShow("")
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        val code = error.code
        tracker.reportFailure(error.domain, code, isLoadFailure = true)
        AdManager.logAd("REWARDED-SERIES failed net=${AdManager.networkOf(unitId)} code=$code msg=${error.message}")
        // A failure does not call onRequestFinished. The chain's pending count passes to loadAt,
        // which calls onRequestFinished once the index runs past the list.
        series.loadAt(index + 1)
    }
}
