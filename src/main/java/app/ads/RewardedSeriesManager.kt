/*
 * Runs a series of rewarded ads for one activity and placement. prepare builds the list of ad
 * units and starts preloadCount load chains. loadAt walks that list until a unit fills, and loaded
 * ads wait in readyQueue for tryShow. pendingLoads counts the chains still in flight, and each
 * chain ends in onRequestFinished, which reports onEnded when nothing is left to show. destroy
 * sets destroyed, and every entry point checks that flag.
 */
package app.ads

import android.app.Activity
import android.os.RemoteException
import app.download.SwitchTask
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class RewardedSeriesManager(
    val activity: Activity,
    val placement: String,
    val preloadCount: Int,
    val listener: AdPlaybackListener,
) {
    @Volatile var adUnits: List<String> = emptyList()
    @Volatile var maxAds: Int = 0
    @Volatile var ssvData: String = ""
    /**
     * busy is true from the start of a show until the show callback dismisses or fails. While it
     * is set, tryShow returns BUSY.
     */
    @Volatile var busy: Boolean = false
    /**
     * Set when tryShow finds no ad, so the next loaded ad is shown at once.
     */
    @Volatile var waitingForAd: Boolean = false

    val readyQueue = LinkedBlockingQueue<RewardedAd>()
    /**
     * Trackers are keyed weakly by ad, and tryShow removes an ad's tracker when it shows that ad.
     */
    val trackers = WeakHashMap<RewardedAd, AdEventTracker>()
    val destroyed = AtomicBoolean(false)
    val shownCount = AtomicInteger(0)
    /**
     * Counts load chains that have not yet called onRequestFinished. A chain keeps its single
     * count through every fallback index in loadAt.
     */
    val pendingLoads = AtomicInteger(0)

    fun prepare() {
        if (destroyed.get() || activity.isFinishing || activity.isDestroyed) return
        if (!AdManager.adsEnabled) {
            listener.onEnded()
            return
        }
        // The first config with a rewarded or primary id is chosen, but only its rewarded and
        // backup ids are used.
        val ad = AdManager.getAdsFor(placement)
            .firstOrNull { it.rewarded.isNotEmpty() || it.primary.isNotEmpty() }
        // The placement ids are trimmed and empty ones dropped. The rewarded fallbacks are then
        // added and duplicates removed. For example, rewarded "x", backup " x " and fallback ["x"]
        // give just ["x"].
        adUnits = (ad?.let { listOf(it.rewarded, it.rewardedBackup) }.orEmpty())
            .mapNotNull { it.trim().takeIf { v -> v.isNotEmpty() } }
            .plus(AdManager.getFallbackAds("rewarded"))
            .distinct()
        if (adUnits.isEmpty()) {
            listener.onEnded()
            return
        }
        // At least one chain starts even when preloadCount is zero or negative, and every chain
        // begins at index 0.
        val count = preloadCount.coerceAtLeast(1)
        repeat(count) {
            pendingLoads.incrementAndGet()
            loadAt(0)
        }
    }

    fun loadAt(index: Int) {
        if (destroyed.get() || activity.isFinishing || activity.isDestroyed) return
        if (!AdManager.adsEnabled) {
            onRequestFinished()
            return
        }
        // Running past the last unit ends the chain by releasing its pending count.
        if (adUnits.isEmpty() || index >= adUnits.size) {
            onRequestFinished()
            return
        }

        val unitId = adUnits[index]
        val tracker = AdTrackerFactory.create(placement, "rewarded", unitId, null)
        AdManager.logAd("REWARDED-SERIES load [${index + 1}/${adUnits.size}] net=${AdManager.networkOf(unitId)} id=$unitId")
        runCatching {
            RewardedAd.load(
                activity,
                unitId,
                AdManager.buildAdRequest(unitId),
                RewardedSeriesLoadCallback(tracker, this, unitId, index),
            )
        }.onFailure {
            // A load that throws before reaching the SDK is reported and moves on to the next unit
            // under the same pending count.
            tracker.sendEvent("failed", "not_shown", "provider")
            AdManager.logAd("REWARDED-SERIES load error net=${AdManager.networkOf(unitId)}: ${it.message}")
            loadAt(index + 1)
        }
    }

    fun tryShow(ssvCustomData: String): ShowResult {
        if (!AdManager.adsEnabled) return ShowResult.NONE
        if (destroyed.get() || activity.isFinishing || activity.isDestroyed) return ShowResult.NONE
        if (busy) return ShowResult.BUSY
        if (adUnits.isEmpty()) return ShowResult.NONE

        // poll returns null on an empty queue instead of blocking.
        val ad = readyQueue.poll()
        if (ad == null) {
            if (ssvCustomData.isNotBlank()) ssvData = ssvCustomData
            waitingForAd = true
            // A new chain starts only when none is in flight, so repeated waiting calls do not
            // stack loads.
            if (pendingLoads.get() <= 0) {
                pendingLoads.incrementAndGet()
                loadAt(0)
            }
            return ShowResult.WAITING
        }

        // Custom data given now takes priority over data saved by an earlier waiting call. The
        // saved value is cleared either way.
        val rewardData = ssvCustomData.ifBlank { ssvData }
        ssvData = ""
        waitingForAd = false
        val showTracker = trackers.remove(ad)
        // Set before the show starts. RewardedShowCallback or the failure branch below clears it.
        busy = true

        if (rewardData.isNotBlank()) {
            runCatching {
                try {
                    ad.setServerSideVerificationOptions(ServerSideVerificationOptions.Builder().setCustomData(rewardData).build())
                } catch (e: RemoteException) {
                    android.util.Log.w("Ads", "#007 Could not call remote method.", e)
                }
            }
        }

        // Each show gets a new flag that is shared with its show callback, so a reward from one
        // show cannot count for another.
        val rewardedEarned = AtomicBoolean(false)
        ad.fullScreenContentCallback = RewardedShowCallback(showTracker, this, rewardedEarned)
        // The log names the network of the first unit in the list, which may not be the unit that
        // filled.
        AdManager.logAd("REWARDED-SERIES show [${shownCount.get() + 1}/${maxAds}] net=${AdManager.networkOf(adUnits.firstOrNull().orEmpty())}")
        VipAdState.lastAdShownAt = System.currentTimeMillis()
        runCatching { listener.onBuffer() }
        val started = runCatching {
            // If starting the show throws, the ad goes back to the queue, busy is released and the
            // listener gets onReady.
            ad.show(activity, SwitchTask(rewardedEarned, 24, showTracker))
        }.onFailure {
            showTracker?.sendEvent("failed", "not_shown", "provider")
            if (showTracker != null) trackers[ad] = showTracker
            if (!destroyed.get()) readyQueue.offer(ad)
            busy = false
            if (!destroyed.get()) listener.onReady()
        }.isSuccess
        return if (started) ShowResult.SHOWN else ShowResult.NONE
    }

    fun onRequestFinished() {
        // The count is decremented first, and only the call that brings it to zero or below goes
        // on.
        if (pendingLoads.decrementAndGet() > 0) return
        // onEnded fires only when nothing is queued or showing, fewer than maxAds have been shown,
        // and the series is alive. With maxAds 3 and 3 shown, the series ends without it.
        if (readyQueue.isEmpty() && !busy && shownCount.get() < maxAds && !destroyed.get()) {
            listener.onEnded()
        }
    }

    /**
     * pendingLoads and shownCount are left as they are. Callbacks still in flight see destroyed
     * and stop.
     */
    fun destroy() {
        destroyed.set(true)
        waitingForAd = false
        ssvData = ""
        readyQueue.clear()
    }
}
