/*
 * Follows the show lifecycle of one rewarded ad in a series, frees the series for its next show,
 * and tells the listener whether to stop, continue or finish. The rewardedFlag shared for this
 * show decides whether a dismissal counts toward maxAds.
 */
package app.ads

import adsdk.FullScreenCallback
import adsdk.error.AdErrorInfo
import java.util.concurrent.atomic.AtomicBoolean

class RewardedShowCallback(
    private val tracker: AdEventTracker?,
    private val series: RewardedSeriesManager,
    private val rewardedFlag: AtomicBoolean,
) : FullScreenCallback() {
    override fun onAdDismissed() {
        tracker?.dismiss()
        // busy is cleared before the destroyed check, so a destroyed series is never left locked.
        series.busy = false
        if (series.destroyed.get()) return
        // A dismissal without the flag set stops the series, and the ad is not counted.
        if (!rewardedFlag.get()) {
            series.listener.onStop()
            return
        }
        val shown = series.shownCount.incrementAndGet()
        // A new load from the first unit starts only when more ads are needed and none is queued.
        // With maxAds 3, the second dismissal gives shown 2 and loads if the queue is empty.
        if (shown < series.maxAds && series.readyQueue.isEmpty()) {
            series.pendingLoads.incrementAndGet()
            series.loadAt(0)
        }
        // onPlay fires once the count reaches maxAds. Before that, onSeek reports progress, for
        // example onSeek(2, 3).
        if (shown >= series.maxAds) series.listener.onPlay()
        else series.listener.onSeek(shown, series.maxAds)
    }

    override fun onAdShown() {
        tracker?.reportShown()
    }

    override fun onAdFailedToShow(error: AdErrorInfo) {
        tracker?.reportFailure(error.domain, error.code, isLoadFailure = false)
        AdManager.logAd("REWARDED-SERIES show failed code=${error.code} msg=${error.message}")
        series.busy = false
        if (series.destroyed.get()) return
        series.listener.onReady()
    }
}
