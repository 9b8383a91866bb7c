/*
 * Polls the server for a catalog revision on the main thread and hands every non-empty result to
 * the registered listeners. register adds a listener and starts the cycle, and refresh runs one
 * fetch. scheduleNextCheck then posts the next refresh after the backoff from the current
 * UpdateState, so the cycle keeps going until the last listener leaves. The state is replaced
 * whenever the server base changes, and results gathered under an older state are dropped. A
 * pending revision kept in shared preferences counts as seen and is removed only through
 * clearPendingRevision.
 */
package app.notifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.util.Revisions
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A process-wide poller for catalog revisions. It hands each new revision to every registered
 * listener.
 */
object CatalogUpdates {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keyed by caller-chosen objects; registering again with the same key replaces the listener
     * instead of adding a second one.
     */
    internal val listeners = LinkedHashMap<Any, (String) -> Unit>()
    private var state = UpdateState()
    /**
     * Stays true from the start of a fetch until its finally block, so refresh never runs two
     * fetches at once.
     */
    private var fetching = false
    /**
     * Holds the server base that state and latestRevision were gathered for.
     */
    internal var activeKey = ""
    private var latestRevision = ""
    /**
     * Holds the stored pending value read when latestRevision was requested; clearPendingRevision
     * compares against it.
     */
    private var pendingRevisionKey: String? = null
    private var appContext: Context? = null

    /** Registers a listener for new revisions and starts polling. Must be called on the main thread. */
    fun register(key: Any, context: Context, listener: (String) -> Unit) {
        // Throws IllegalStateException off the main thread, because none of the fields here are
        // locked.
        check(Looper.myLooper() == Looper.getMainLooper())
        appContext = context.applicationContext
        // Start over when the server base has changed.
        val currentKey = ServerConfigManager.apiConfig.baseUrl()
        if (activeKey != currentKey) {
            activeKey = currentKey
            latestRevision = ""
            state = UpdateState()
        }
        // Only the first listener hooks updateTask into the config manager; unregister removes it
        // when the last listener leaves.
        if (listeners.isEmpty()) ServerConfigManager.runWhenReady(updateTask)
        listeners[key] = listener
        state.active = true
        // A stored pending revision counts as already seen.
        val preferences = appContext?.getSharedPreferences("catalog_updates_v1", Context.MODE_PRIVATE)
        val pending = Revisions.revisionKey(preferences?.getString("pending_revision", ""))
        if (pending.isNotEmpty()) {
            // This raises acceptedCount, which can cut the next wait to 1.5 s until a check that
            // starts after this point succeeds.
            state.recordRevision(pending)
        }
        // Replay the latest revision to the new listener.
        if (latestRevision.isNotEmpty()) listener(latestRevision)
        scheduleNextCheck()
    }

    /**
     * Forgets the stored pending revision, but only if `value` is the latest revision, the server
     * base is unchanged and the stored value is still the one captured with that revision.
     */
    fun clearPendingRevision(value: String) {
        val revision = Revisions.revisionKey(value)
        if (revision != latestRevision || latestRevision.isEmpty()) return
        if (activeKey != ServerConfigManager.apiConfig.baseUrl()) return
        val preferences = appContext?.getSharedPreferences("catalog_updates_v1", Context.MODE_PRIVATE)
            ?: return
        // The raw stored string is compared, so a pending value written after the latest fetch
        // began is kept.
        if (preferences.getString("pending_revision", "") != pendingRevisionKey) return
        // apply writes to disk asynchronously, but later reads through these preferences already
        // see the removal.
        preferences.edit().remove("pending_revision").apply()
    }

    fun unregister(key: Any) {
        listeners.remove(key)
        // Once the state is inactive, remainingBackoff returns null, so a fetch still in flight
        // finishes without posting another poll.
        state.active = listeners.isNotEmpty()
        if (listeners.isEmpty()) {
            ServerConfigManager.removeWhenReady(updateTask)
            mainHandler.removeCallbacks(pollRunnable)
        }
    }

    /** Starts a revision check when listeners exist, none is running and the backoff has elapsed. */
    fun refresh() {
        if (listeners.isEmpty() || fetching) return
        val currentKey = ServerConfigManager.apiConfig.baseUrl()
        // This is the same reset as in register, but the new state is marked active because
        // listeners exist.
        if (currentKey != activeKey) {
            activeKey = currentKey
            latestRevision = ""
            state = UpdateState().also { it.active = true }
        }
        // The state and base are captured so the completion below can tell whether either was
        // replaced while the fetch ran.
        val d1 = state
        val e1 = activeKey
        val attempt = mainHandler.run {
            val now = SystemClock.elapsedRealtime()
            // Both null (inactive or in flight) and a positive wait differ from 0, so either case
            // returns without fetching.
            if (d1.remainingBackoff(now) != 0L) null else RevisionAttempt(
                ++d1.attemptSeq,
                d1.acceptedCount
            ).also {
                d1.inFlight = it
                d1.lastRequestAt = now
            }
        } ?: return
        val preferences = appContext?.getSharedPreferences("catalog_updates_v1", Context.MODE_PRIVATE)
        // The pending value is read before the fetch, so pendingRevisionKey records what was
        // stored when this revision was requested.
        val pendingFrom = preferences?.getString("pending_revision", "")
        fetching = true
        scope.launch {
            try {
                val incoming = Revisions.revisionKey(
                    runCatching { RemoteRepository.fetchCatalogRevision() }.getOrDefault("")
                )
                mainHandler.run {
                    // A result from a replaced state or another server base is dropped.
                    if (d1 !== state || e1 != ServerConfigManager.apiConfig.baseUrl()) {
                        // If another call already replaced the state, that state is left alone;
                        // only a base change under the same state resets it here.
                        if (d1 === state) {
                            activeKey = ServerConfigManager.apiConfig.baseUrl()
                            latestRevision = ""
                            state = UpdateState().also { it.active = listeners.isNotEmpty() }
                        }
                        return@run
                    }
                    val refreshed = incoming.isNotEmpty()
                    // Only the attempt still recorded as in flight clears the marker and updates
                    // the counters.
                    if (d1.inFlight == attempt) {
                        d1.inFlight = null
                        // An empty result sets fastPath, so the next wait is the full minimum
                        // interval rather than 1.5 s.
                        d1.fastPath = !refreshed
                        // lastSuccessAt holds an acceptedCount value, not a time, so revisions
                        // recorded after this attempt began still count as newer.
                        if (refreshed) d1.lastSuccessAt = maxOf(d1.lastSuccessAt, attempt.acceptedCountAtStart)
                    }
                    if (incoming.isNotEmpty()) {
                        latestRevision = incoming
                        pendingRevisionKey = pendingFrom
                        // Walking a copy lets a listener register or unregister without changing
                        // the map being iterated. A revision equal to latestRevision is delivered
                        // again.
                        for (listener in listeners.values.toList()) listener(incoming)
                    }
                }
            } finally {
                // Resume the background cadence even when an observer throws.
                fetching = false
                scheduleNextCheck()
            }
        }
    }

    /**
     * Only scheduleNextCheck posts this runnable; it and unregister remove it to cancel a queued
     * poll.
     */
    private val pollRunnable = Runnable {
        refresh()
    }

    private fun scheduleNextCheck() {
        // At most one poll stays queued; a running fetch reschedules from its finally block
        // instead.
        mainHandler.removeCallbacks(pollRunnable)
        if (fetching) return
        // Example: with a request at 100_000, a call at 130_000 and no recent change, 60_000 minus
        // 30_000 posts the poll 30_000 ms later. A null backoff posts nothing.
        val delay = state.remainingBackoff(SystemClock.elapsedRealtime()) ?: return
        mainHandler.postDelayed(pollRunnable, delay)
    }

    /**
     * This task is given to the config manager in register and withdrawn in unregister; it
     * refreshes only while listeners remain.
     */
    private val updateTask = Runnable {
        if (listeners.isNotEmpty()) refresh()
    }
}
