/*
 * Drives ad loading for one placement on top of an AdSession that holds the ad store, backoff,
 * failure counts and retry times, and init reuses the session's store when one is there.
 * counter.version is incremented whenever the placement changes or the controller ends, which
 * invalidates DispatchRunnable work posted against an older version. Refresh work runs as
 * refreshTask on a main-looper Handler. tryFinish leaves the ad store in the session, while
 * release clears it so that the next controller on that session creates a new one.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ads.AdBackoff
import app.ads.AdService
import app.ads.SessionTracker as AdStateTracker
import app.ads.AdStore
import app.jobs.BaseActivity
import app.state.AdSession
import app.tasks.ControllerTask
import app.util.VersionCounter
import java.lang.ref.WeakReference
import java.util.HashMap

class AdController @JvmOverloads constructor(
    val host: BaseActivity,
    val placementId: String,
    val onLoadSuccess: () -> Unit,
    val onLoadFailed: () -> Unit,
    val onAdStarted: () -> Unit,
    val onSessionSettled: () -> Unit,
    val onSessionSkipped: () -> Unit,
    val onPreviewImageChanged: () -> Unit,
    val onProgressChanged: Function1<Int, Unit>,
    val session: AdSession,
    val onAdSettled: () -> Unit = {}
) {
    val handler = Handler(Looper.getMainLooper())
    var pending = false
    var paused = false
    var finished = false
    // When set, the next cancelPendingCallback clears it and fires onSessionSettled, so the
    // callback fires once each time the flag is set.
    var cancelPending = false
    var retryAt: Long? = null
    var savedIndex: Int? = null
    val refreshTask = ControllerTask(19, this)
    val counter = VersionCounter(17, false)

    var ad: AdStore

    init {
        val state = session.filterState as AdHostRef
        state.host = WeakReference(host)

        ad = session.ad as AdStore? ?: AdService.createStore(host, placementId, state).also { session.ad = it }
    }

    fun changePlacement(id: String) {
        // Asking for the current placement does nothing, so backoff and failure state are kept.
        if (session.placement == id) return

        counter.version++
        session.placement = id
        paused = false
        val backoff = session.backoff as AdBackoff
        backoff.excludedIndices.clear()
        backoff.lastUpdateTime = null
        backoff.wasActive = false
        backoff.elapsedMs = 0L
        backoff.lastIndex = null

        (session.failures as HashMap<Int, Int>).clear()
        (session.retryTimes as HashMap<Int, Long>).clear()
        onProgressChanged(0)

        retryAt = null
        if (!counter.isBusy()) cancelPendingCallback()

        ad.clear()
        ad = AdService.createStore(host, id, session.filterState as AdHostRef).also { session.ad = it }
    }

    fun recordFailure(index: Int) {
        val backoff = session.backoff as AdBackoff
        if (backoff.lastIndex == index) {
            backoff.lastIndex = null
        }

        // Example: the first failure of slot 3 stores 1 and sets its retry time 15 s ahead, and a
        // second failure excludes the slot.
        val failures = ((session.failures as HashMap<Int, Int>)[index] ?: 0) + 1
        (session.failures as HashMap<Int, Int>)[index] = failures

        // A second failure excludes the slot; a first one only delays its retry.
        if (failures >= 2) {
            (session.backoff as AdBackoff).excludeIndex(index)
        } else {
            (session.retryTimes as HashMap<Int, Long>)[index] = SystemClock.elapsedRealtime() + 15_000L
        }
    }

    fun scheduleRefresh() {
        if (finished) return

        pending = true
        AdService.refreshRemoteConfig()
        // Removing first keeps repeated calls from queueing refreshTask more than once.
        handler.removeCallbacks(refreshTask)
        handler.post(refreshTask)
    }

    fun tryFinish(): Boolean {
        // Refuses while counter is busy, and the false result tells the caller that nothing
        // changed.
        if (finished || counter.isBusy()) return false

        session.savedIndex = savedIndex
        finished = true
        counter.version++

        reset()
        cancelPendingCallback()

        return true
    }

    fun release() {
        if (finished) return

        finished = true
        counter.version++
        reset()
        ad.clear()
        session.ad = null
        cancelPendingCallback()
    }

    fun reset() {
        pending = false
        handler.removeCallbacks(refreshTask)
        AdStateTracker.updateWatchState(false, false, "lifecycle")
        (session.backoff as AdBackoff).computeRetryDelay(
            SystemClock.elapsedRealtime(),
            false,
            emptySet()
        )
        onProgressChanged(0)

        // While counter is busy, retryAt and the pending settle callback are left in place.
        if (!counter.isBusy()) {
            retryAt = null
            cancelPendingCallback()
        }
    }

    fun cancelPendingCallback() {
        if (cancelPending) {
            cancelPending = false
            onSessionSettled()
        }
    }

    /** Whether the ad of the current stream has been shown; the channel screen clears it on each new source. */
    var adShown = false

    /** The screen left the foreground: no refresh runs until resume. */
    fun pause() {
        paused = true
        handler.removeCallbacks(refreshTask)
    }

    /** Back in the foreground: the ad state is refreshed unless the controller has ended. */
    fun resume() {
        paused = false
        scheduleRefresh()
    }

    /** The live stream may go to the full-screen player only while no ad is pending or being shown. */
    fun canTransfer(): Boolean = !pending && !adShown

    /** The live ad's place on the screen: it counts as showing while the current stream's ad is shown. */
    inner class AdSlot {
        fun isShowing(): Boolean = adShown
    }

    val adView = AdSlot()
}
