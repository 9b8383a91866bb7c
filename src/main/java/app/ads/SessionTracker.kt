/*
 * Queues ad events per session and posts them in batches of up to twenty, next to heartbeats that
 * report watch activity. enqueue stores events under the queue's lock and triggers flushEvents on
 * the IO scope. flushEvents keeps one unacknowledged batch and resends it until the server
 * confirms it. While in the foreground, a main-thread tick every two seconds drives
 * updateWatchState. Outside the foreground the tick runs a heartbeat instead, serialized through
 * flushGate and followed by a flush. Both request paths clear the registry session when the server
 * rejects the registry for an unchanged package hash.
 */
package app.ads

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.library.GuardController
import app.library.SessionStore
import app.network.policy.NetworkPolicyManager
import app.network.policy.PolicyResult
import app.network.policy.RoutePolicy
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.RegistryGuard
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object SessionTracker {
    
    /**
     * SupervisorJob keeps one failed flush or heartbeat coroutine from cancelling the others
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-looper handler, so tickRunnable and its watch-state updates run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * True only while flushEvents is running, so overlapping calls return at once.
     */
    private val sending = AtomicBoolean(false)
    private val flushScheduled = AtomicBoolean(false)
    /**
     * Session the queued events belong to; -1 until the first enqueue, and compared with
     * SessionStore.sessionGeneration before a batch is built.
     */
    private var sessionId: Long = -1L
    private val flushGate = OneShotFlag()
    @Volatile var foreground = false
    /**
     * Its monitor also guards sessionId, pendingBatch and pendingCount.
     */
    private val eventQueue = ArrayDeque<JSONObject>()
    /**
     * flushEvents returns without sending before this time; set 60 s ahead after a failed batch,
     * cleared on success or session change.
     */
    private var backoffUntilMs = 0L
    @Volatile private var eligible = false
    private var watching = false
    /**
     * Batch last built and not yet acknowledged; pendingCount is how many events from the head of
     * eventQueue it holds.
     */
    private var pendingBatch: JSONObject? = null
    private var pendingCount = 0
    /**
     * Grows only for intervals spent watching in the foreground; eligibleWatchMs counts the part
     * of that time spent eligible.
     */
    @Volatile private var activeWatchMs = 0L
    @Volatile private var eligibleWatchMs = 0L
    private var lastTickMs = 0L
    private const val MAX_QUEUE = 120
    private const val BATCH_SIZE = 20
    private const val TICK_MS = 2000L
    val observers = java.util.Collections.newSetFromMap(java.util.WeakHashMap<AdEventTracker, Boolean>())
    
    @Volatile private var exclusionReason = "unknown"
    /**
     * updateWatchState reports any reason outside this set as unknown.
     */
    val validReasons = arrayOf("eligible", "vip", "no_fill", "network", "provider", "lifecycle", "cooldown", "disabled", "unknown").toHashSet()
    /**
     * Insertion-ordered, so the first key is the oldest and is evicted first.
     */
    private val recentKeys = LinkedHashMap<String, Long>()
    /**
     * In the foreground it re-applies the stored watch state to credit elapsed time, reposts
     * itself and requests a flush; otherwise it stops ticking and runs a heartbeat instead.
     */
    private val tickRunnable = Runnable {
        if (foreground) {
            updateWatchState(watching, eligible, exclusionReason)
            scheduleTick(TICK_MS)
            scheduleFlush()
        } else {
            scope.launch { runExclusive() }
        }
    }
    
    /**
     * A different session id discards everything queued or in flight for the old session,
     * including the backoff, before the payload is added.
     */
    fun enqueue(newSessionId: Long, payload: JSONObject) {
        synchronized(eventQueue) {
            if (sessionId != newSessionId) {
                eventQueue.clear()
                pendingBatch = null
                pendingCount = 0
                sessionId = newSessionId
                backoffUntilMs = 0L
            }
            // While a batch is in flight, new events are dropped instead of evicting sent ones
            if (eventQueue.size >= MAX_QUEUE) {
                // A pending batch covers the first pendingCount entries, and a successful send
                // removes that many from the head, so evicting the head now would make it remove
                // events that were never sent.
                if (pendingBatch != null) return
                eventQueue.removeFirst()
            }
            eventQueue.addLast(payload)
        }
        scheduleFlush()
    }
    
    // Runs the heartbeat unless one is already running; a concurrent request is remembered and replayed afterwards
    private suspend fun runExclusive() {
        // Checking and arming under one lock keeps two callers from both starting a run.
        val shouldRun = synchronized(flushGate) {
            if (!flushGate.armed) {
                flushGate.armed = true
                true
            } else {
                flushGate.pending = true
                false
            }
        }
        if (!shouldRun) {
            return
        }
        runHeartbeatLoop()
    }
    
    private fun buildActivityState(): JSONObject {
        val isForeground = foreground
        val isEligible = eligible
        val reason = exclusionReason
        val route = NetworkPolicyManager.lastResult ?: PolicyResult(RoutePolicy.ALLOW, null, null)
        // When foregrounded on a route that isn't ALLOW, the state is reported as ineligible with
        // reason disabled, keeping vip as is; e.g. eligible on a blocked route gives
        // eligible=false, reason=disabled.
        val effectiveReason =
                if (isForeground && route.action != RoutePolicy.ALLOW) {
                    if (reason != "vip") "disabled" else "vip"
                } else {
                    reason
                }
        val effectiveEligible = if (isForeground && route.action != RoutePolicy.ALLOW) false else isEligible
        return JSONObject()
                .put("foreground", foreground)
                .put("eligible", effectiveEligible)
                .put("exclusion_reason", effectiveReason)
                .put("active_watch_ms", activeWatchMs)
                .put("eligible_watch_ms", eligibleWatchMs)
    }
    
    fun createRequest(placement: String, mediaType: String, unit: String, ad: Ad?): AdEventTracker {
        // A blank unit for video maps to direct, a unit starting with a slash to the second
        // provider, anything else to the default.
        val provider =
                when {
                    unit.isBlank() && mediaType == "video" -> "direct"
                    unit.startsWith("/") -> "google_ad_manager"
                    else -> "admob"
                }
        val tracker =
                AdEventTracker(
                        placement = placement,
                        format = mediaType,
                        unit = unit,
                        provider = provider,
                        ad = ad,
                        sessionId = SessionStore.sessionGeneration
                )
        // Sends the request event before returning the tracker for the caller's later events.
        tracker.sendEvent("request")
        return tracker
    }
    
    fun reportEligibilityOnce(placement: String, result: DataSource) {
        val now = SystemClock.elapsedRealtime()
        // Deduplicates by session generation, placement and reason: reports at 0 s and 10 s send
        // once, and a third at 31 s sends again.
        val key = "${SessionStore.sessionGeneration}|${placement}|${result.reason}"
        synchronized(recentKeys) {
            val last = recentKeys[key]
            if (last != null && now - last < 30_000L) return
            // Holds at most 32 keys, oldest inserted removed first; this also runs when the key is
            // already present and only being refreshed.
            while (recentKeys.size >= 32) {
                recentKeys.remove(recentKeys.keys.first())
            }
            recentKeys[key] = now
        }
        
        val tracker =
                AdEventTracker(
                        placement,
                        "eligibility",
                        "",
                        "none",
                        SessionStore.sessionGeneration
                )
        tracker.sendEvent("eligibility", result.reason, errorDomain = result.detail)
    }
    
    fun reportIneligible(placement: String, reason: String) {
        val tracker =
                AdEventTracker(
                        placement,
                        "eligibility",
                        "",
                        "none",
                        SessionStore.sessionGeneration
                )
        // Not deduplicated, and the reason goes in errorMessage with no reason argument.
        tracker.sendEvent("eligibility", errorDomain = reason)
    }
    
    fun updateWatchState(isWatching: Boolean, isEligibleNow: Boolean, reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Time since the last call is credited to the state in force during it, before the new
        // state is stored; the gap is capped at TICK_MS, so a 5000 ms gap adds only 2000 ms.
        if (lastTickMs > 0L && watching && foreground) {
            val delta = (now - lastTickMs).coerceIn(0L, TICK_MS)
            activeWatchMs += delta
            if (eligible) eligibleWatchMs += delta
        }
        lastTickMs = now
        // Watching and eligibility are both forced false outside the foreground.
        watching = isWatching && foreground
        eligible = isWatching && isEligibleNow && foreground
        exclusionReason =
                when {
                    // Priority: background reports lifecycle, then eligible, then the caller's
                    // reason if recognised.
                    !foreground -> "lifecycle"
                    eligible -> "eligible"
                    reason in validReasons -> reason
                    else -> "unknown"
                }
    }
    
    fun scheduleTick(delayMs: Long) {
        // Removing first keeps at most one tick queued on the handler.
        handler.removeCallbacks(tickRunnable)
        if (foreground) {
            handler.postDelayed(tickRunnable, delayMs)
        } else {
            // Outside the foreground no tick is posted; a heartbeat runs instead.
            scope.launch { runExclusive() }
        }
    }
    
    fun scheduleFlush() {
        // Only the caller that wins the flag launches a flush.
        if (!flushScheduled.compareAndSet(false, true)) return
        scope.launch {
            // The flag is given back as the flush starts, so a later tick or event schedules the next one.
            flushScheduled.set(false)
            flushEvents()
        }
    }
    
    private suspend fun flushEvents() {
        // Returns at once if another flush is running; the finally clears the flag on every exit
        // path.
        if (!sending.compareAndSet(false, true)) return
        var needsFlush = false
        try {
            val generation = SessionStore.sessionGeneration
            val now = SystemClock.elapsedRealtime()
            if (now < backoffUntilMs) return
            // Nothing is sent without a registry session.
            if (!SessionRegistry.ensureSession(null, true)) return
            // Reuse the unacknowledged batch so a retry keeps the same batch_id
            val batch =
                    synchronized(eventQueue) {
                        // A generation change since enqueue drops the queue and any pending batch,
                        // and the flush ends.
                        if (sessionId != generation) {
                            eventQueue.clear()
                            pendingBatch = null
                            pendingCount = 0
                            null
                        } else {
                            pendingBatch
                                            ?: if (eventQueue.isEmpty()) {
                                    null
                                } else {
                                    val limited = JSONArray()
                                    // Copies up to BATCH_SIZE events from the head without
                                    // removing them; they leave the queue only when the server
                                    // acknowledges the batch.
                                    eventQueue.take(BATCH_SIZE).forEach { limited.put(it) }
                                    pendingCount = limited.length()
                                    JSONObject()
                                            .put("action", "device_events")
                                            .put("contract", 1)
                                            .put(
                                                    "batch_id",
                                                    java.util.UUID.randomUUID().toString()
                                            )
                                            .put("events", limited)
                                            .put("activity", buildActivityState())
                                            .also { pendingBatch = it }
                                }
                        }
                    }
                            ?: return
            val packageHash = SessionRegistry.currentPackageHash()
            val response =
                    ApiClient.postJsonBody(
                            SessionRegistry.registryEndpoint(),
                            batch,
                            retry = false,
                            null
                    )
            // Success needs an ok response and a JSON body whose success field is true; a body
            // that fails to parse counts as failure.
            val success =
                    response.ok &&
                            runCatching { JSONObject(response.body).optBoolean("success") }
                                    .getOrDefault(false)
            synchronized(eventQueue) {
                // The identity check skips cleanup if a session change replaced or cleared the
                // batch during the request; on failure the batch stays pending and is resent with
                // the same id.
                if (sessionId == generation && pendingBatch === batch) {
                    if (success) {
                        // Capped at the queue size so removeFirst never runs on an empty deque.
                        val removed = pendingCount.coerceAtMost(eventQueue.size)
                        repeat(removed) { eventQueue.removeFirst() }
                        pendingBatch = null
                        pendingCount = 0
                        // Set only when events remain after an acknowledged batch; the finally
                        // then calls scheduleFlush.
                        needsFlush = eventQueue.isNotEmpty()
                    }
                }
            }
            // A rejection counts only if the package hash read before the request is unchanged, so
            // a hash change during the request leaves the new session alone; lastSyncMillis is
            // then set 2 s ahead.
            val rejected =
                    packageHash != null &&
                            RegistryGuard.isRegistryRejection(response.code, response.body)
            if (rejected && SessionRegistry.currentPackageHash() == packageHash) {
                SessionRegistry.setSession(null)
                SessionRegistry.lastSyncMillis = SystemClock.elapsedRealtime() + 2_000L
            }
            // Any failure, including a rejection, defers the next flush by 60 s.
            backoffUntilMs = if (success) 0L else SystemClock.elapsedRealtime() + 60_000L
        } finally {
            sending.set(false)
            if (needsFlush) {
                scheduleFlush()
            }
        }
    }
    
    private suspend fun sendHeartbeat() {
        // No heartbeat is sent without a registry session.
        if (!SessionRegistry.ensureSession(null, true)) {
            return
        }
        val packageHash = SessionRegistry.currentPackageHash()
        // Captured before the request and passed to handleResponse together with the response.
        val binding = NetworkPolicyManager.currentBinding()
        val payload =
                JSONObject()
                        .put("action", "device_heartbeat")
                        .put("contract", 1)
                        .put("activity", buildActivityState())
        // The warning id is added only when one has been seen.
        GuardController.seenRegistryWarning?.let { payload.put("warning_seen_id", it) }
        val response =
                ApiClient.postJsonBody(SessionRegistry.registryEndpoint(), payload, retry = false, null)
        SessionRegistry.handleResponse(response, binding)
        val rejected =
                packageHash != null &&
                        RegistryGuard.isRegistryRejection(response.code, response.body)
        if (rejected && SessionRegistry.currentPackageHash() == packageHash) {
            SessionRegistry.setSession(null)
            SessionRegistry.lastSyncMillis = SystemClock.elapsedRealtime() + 2_000L
        }
        // Each heartbeat is followed by an attempt to flush queued events.
        flushEvents()
    }
    
    private suspend fun runHeartbeatLoop() {
        try {
            sendHeartbeat()
        } finally {
            // Runs even if the heartbeat throws; when the gate reports a request that arrived
            // during this run, another run is launched.
            if (flushGate.tryConsume()) {
                scope.launch { runExclusive() }
            }
        }
    }

    // --- the foreground check ActivityTracker's ads mode drives ---
    /** The app's activities started and not yet stopped; empty means the app is in the background. */
    val startedActivities = java.util.Collections.newSetFromMap(java.util.WeakHashMap<android.app.Activity, Boolean>())
    @Volatile var transitionHandled = false
    @Volatile var transitionReason = "unknown"
    var checkScheduled = false
    var checkScheduledAtMs = 0L

    /** Handles the last foreground or background transition once: the tick or heartbeat follows it. */
    val checkRunnable = Runnable {
        checkScheduled = false
        checkScheduledAtMs = 0L
        if (!transitionHandled) {
            transitionHandled = true
            scheduleTick(0L)
        }
    }

    /** Queues one transition check after delayMs; a check already queued stays. */
    fun scheduleCheck(delayMs: Long) {
        if (checkScheduled) return
        checkScheduled = true
        checkScheduledAtMs = SystemClock.elapsedRealtime() + delayMs
        handler.postDelayed(checkRunnable, delayMs)
    }
}
