/*
 * Follows the show lifecycle of one rewarded ad, in one of two uses chosen by the constructor.
 *
 * In a series (RewardedSeriesManager): frees the series for its next show, and tells the listener
 * whether to stop, continue or finish. The rewardedFlag shared for this show decides whether a
 * dismissal counts toward maxAds.
 *
 * On the points screen (RewardedLoadCallback): its overrides report to the tracker, and each
 * attempt ends in one of two ways: a dismissal grants or cancels through the attempt tracker, or a
 * show failure asks AdManager to load the next network. The BooleanRef passed as earnedRef is
 * shared with RewardedLoadCallback. Whichever of the dismissal, the show failure or that class's
 * own failure path sets it first is the only one that acts.
 */
package app.ads

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import app.rewards.RewardAttemptTracker
import com.garvenix.orgs.ui.points.PointsActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RewardedShowCallback private constructor(
    private val tracker: AdEventTracker?,
    private val series: RewardedSeriesManager?,
    private val rewardedFlag: AtomicBoolean?,
    private val onClosed: () -> Unit,
    private val earnedRef: Ref.BooleanRef?,
    private val fallback: RewardAttemptTracker?,
    private val manager: AdManager?,
    private val network: String,
    private val activity: PointsActivity?,
    private val networks: List<String>,
    private val fallbacks: List<String>,
    private val attempt: Int,
    private val placement: String,
    private val onRewarded: () -> Boolean,
    private val adUnit: String,
    private val extras: List<String>
) : FullScreenContentCallback() {

    /** One show of a rewarded series. */
    constructor(tracker: AdEventTracker?, series: RewardedSeriesManager, rewardedFlag: AtomicBoolean) : this(
        tracker, series, rewardedFlag, {}, null, null, null, "", null, emptyList(), emptyList(), 0, "", { false }, "", emptyList()
    )

    /** The points screen's rewarded ad; failures move on to networks[attempt + 1]. */
    constructor(
        listener: AdEventTracker,
        onClosed: () -> Unit,
        earnedRef: Ref.BooleanRef,
        fallback: RewardAttemptTracker,
        manager: AdManager,
        network: String,
        activity: PointsActivity,
        networks: List<String>,
        fallbacks: List<String>,
        attempt: Int,
        placement: String,
        onRewarded: () -> Boolean,
        adUnit: String,
        extras: List<String>
    ) : this(
        listener, null, null, onClosed, earnedRef, fallback, manager, network, activity,
        networks, fallbacks, attempt, placement, onRewarded, adUnit, extras
    )

    override fun onAdDismissedFullScreenContent() {
        val series = series
        if (series == null) {
            // earnedRef marks the attempt as settled, not earned. The grant-or-cancel choice reads
            // fallback.earned, which is set by the lambda that RewardedLoadCallback passes to ad.b.
            val earnedRef = earnedRef!!
            val fallback = fallback!!
            if (!earnedRef.element) {
                earnedRef.element = true
                tracker?.dismiss()
                if (fallback.earned) fallback.grant() else fallback.cancel()
            }
            return
        }
        tracker?.dismiss()
        series.busy = false
        if (series.destroyed.get()) return
        if (!rewardedFlag!!.get()) {
            series.listener.onStop()
            return
        }
        val shown = series.shownCount.incrementAndGet()
        if (shown < series.maxAds && series.readyQueue.isEmpty()) {
            series.pendingLoads.incrementAndGet()
            series.loadAt(0)
        }
        if (shown >= series.maxAds) series.listener.onPlay()
        else series.listener.onSeek(shown, series.maxAds)
    }

    /**
     * On the points screen this runs onClosed, which RewardedLoadCallback fills with its
     * onFinished, right after reporting shown.
     */
    override fun onAdShowedFullScreenContent() {
        tracker?.reportShown()
        if (series == null) onClosed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        tracker?.reportFailure(error.domain, error.code, isLoadFailure = false)
        val series = series
        if (series != null) {
            AdManager.logAd("REWARDED-SERIES show failed code=${error.code} msg=${error.message}")
            series.busy = false
            if (series.destroyed.get()) return
            series.listener.onReady()
            return
        }
        AdManager.logAd("REWARDED show failed net=${AdManager.networkOf(network)} code=${error.code} msg=${error.message}")
        // Move on to the next network only once per shown ad.
        val earnedRef = earnedRef!!
        if (!earnedRef.element) {
            earnedRef.element = true
            // Index attempt + 1 selects the next entry in networks, and every other argument is
            // passed through unchanged. This is skipped if the dismissal already settled the
            // attempt.
            manager!!.loadRewarded(
                activity = activity!!,
                networks = networks,
                fallbacks = fallbacks,
                index = attempt + 1,
                fallback = fallback!!,
                fallbackId = placement,
                onRewarded = onRewarded,
                onClosed = onClosed,
                adUnit = adUnit,
                extras = extras
            )
        }
    }
}
