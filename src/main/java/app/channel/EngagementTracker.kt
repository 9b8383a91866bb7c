/*
 * Reports per-video viewing activity and reaction toggles to a remote API and pushes the latest
 * engagement snapshot and a reacting flag to the listener. setVideoId switches the tracked video
 * and sends a leave for the previous one if a heartbeat was recorded for it. sendHeartbeat picks
 * an event type from playback state and elapsed time, and sendReaction launches a toggle. All
 * network work runs on the owner's lifecycleScope. A result is dropped when the tracker is
 * inactive, the video has changed, or the session generation has moved on.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import app.auth.AuthSession
import app.jobs.BaseActivity
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository as RemoteApi
import com.garvenix.orgs.data.remote.Repo
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EngagementTracker(
    private val owner: BaseActivity,
    private val contentId: String,
    private val isPlayingProvider: () -> Boolean,
    private val listener: (engagement: Repo.LiveEngagement?, reacting: Boolean) -> Unit,
) {
    /**
     * Serializes engagement updates. inFlight also makes later sendHeartbeat calls return early
     * rather than queue behind the lock.
     */
    private val mutex = Mutex()
    /**
     * Created once per tracker, so every event for every video carries the same session id.
     */
    private val sessionId = UUID.randomUUID().toString()
    private var currentVideoId = ""
    private var engagement: Repo.LiveEngagement? = null
    private var reacting = false
    /**
     * elapsedRealtime of the last reported heartbeat; 0 means none has been sent yet for the
     * current video.
     */
    private var lastHeartbeatTime = 0L
    /**
     * Whether a heartbeat has been reported for the current video. A leave is only sent while this
     * is true.
     */
    private var heartbeatSent = false
    var active = false
    private var inFlight = false
    val handler = Handler(Looper.getMainLooper())
    val heartbeatRunnable = Runnable {
        if (!active) return@Runnable
        sendHeartbeat()
    }

    fun setVideoId(videoId: String) {
        // The same id is a no-op, so repeated calls neither reset state nor send a leave.
        if (currentVideoId == videoId) return
        if (heartbeatSent && !currentVideoId.isBlank()) {
            // The old id is captured in a local because currentVideoId is reassigned before the
            // coroutine runs.
            val leavingVideoId = currentVideoId
            owner.lifecycleScope.launch { sendLeave(leavingVideoId) }
        }
        currentVideoId = videoId
        // The listener gets null so the UI drops the previous video's numbers. reacting passes
        // through unchanged.
        engagement = null
        heartbeatSent = false
        lastHeartbeatTime = 0L
        listener(null, reacting)
        if (active) sendHeartbeat()
    }

    fun stop() {
        active = false
        handler.removeCallbacks(heartbeatRunnable)
        if (heartbeatSent && !currentVideoId.isBlank()) {
            val leavingVideoId = currentVideoId
            owner.lifecycleScope.launch { sendLeave(leavingVideoId) }
        }
        // Reset so a later restart on the same video begins with a fresh heartbeat.
        heartbeatSent = false
        lastHeartbeatTime = 0L
    }

    fun sendReaction(reaction: String) {
        if (reacting) return
        if (currentVideoId.isBlank()) return
        // Signed-in means a non-empty user_id in SessionStore prefs. Otherwise the sign-in dialog
        // is shown with an empty callback, and the reaction is not retried.
        val loggedIn = SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()
        if (!loggedIn) {
            AuthSession.requireSignIn(owner) { }
            return
        }
        val requestVideoId = currentVideoId
        val requestId = UUID.randomUUID().toString()
        // Set before launching and announced to the listener. sendReactionAsync clears it in its
        // finally block.
        reacting = true
        listener(engagement, true)
        owner.lifecycleScope.launch { sendReactionAsync(requestVideoId, reaction, requestId) }
    }

    fun sendHeartbeat() {
        val requestVideoId = currentVideoId
        if (requestVideoId.isBlank()) return
        if (!active) return
        if (inFlight) return
        // Snapshot taken so that a result arriving after a session change is discarded.
        val generationSnapshot = SessionStore.sessionGeneration
        val now = SystemClock.elapsedRealtime()
        val playing = isPlayingProvider()
        // Example: playing, heartbeatSent true, last at 10000 ms. At 24000 ms the gap is 14000, so
        // "read"; at 25000 ms, "heartbeat". If paused after a heartbeat, "leave" is sent once,
        // then "read".
        val eventType = when {
            playing && (!heartbeatSent || now - lastHeartbeatTime >= 15000L) -> "heartbeat"
            !playing && heartbeatSent -> "leave"
            else -> "read"
        }
        // The flags change before the request, so they hold even if the call later returns null.
        if (eventType == "heartbeat") {
            lastHeartbeatTime = now
            heartbeatSent = true
        }
        if (eventType == "leave") {
            heartbeatSent = false
        }
        inFlight = true
        owner.lifecycleScope.launch {
            try {
                mutex.withLock {
                    // Rechecked after acquiring the lock, because state may change between launch
                    // and lock; a stale request never reaches the API.
                    if (!active || requestVideoId != currentVideoId || generationSnapshot != SessionStore.sessionGeneration) {
                        return@withLock
                    }
                    val r = withContext(Dispatchers.IO) {
                        RemoteApi.updateVideoEngagement(requestVideoId, eventType, sessionId)
                    }
                    // Checked again because the video or session may have changed during the
                    // network call.
                    if (r != null && active && requestVideoId == currentVideoId && generationSnapshot == SessionStore.sessionGeneration) {
                        engagement = r
                        listener(engagement, reacting)
                    }
                }
            } finally {
                // Cleared in finally so an exception or cancellation cannot leave heartbeats
                // blocked permanently.
                inFlight = false
            }
        }
    }

    private suspend fun sendReactionAsync(videoId: String, reaction: String, requestId: String) {
        try {
            val r = RemoteApi.toggleVideoReaction(videoId, reaction, requestId)
            if (!active || videoId != currentVideoId) return
            // A null toggle result falls back to a "read" update so the counts still refresh.
            if (r != null) {
                engagement = r
            } else {
                val refreshed = RemoteApi.updateVideoEngagement(videoId, "read", sessionId)
                if (!active || videoId != currentVideoId) return
                if (refreshed != null) engagement = refreshed
            }
        } finally {
            // Every completion clears reacting; the listener is notified while the tracker is
            // active, with the current video's engagement.
            reacting = false
            if (active) {
                listener(engagement, false)
            }
        }
    }

    private suspend fun sendLeave(videoId: String) {
        try {
            // The response is ignored, and a RuntimeException from the call is swallowed.
            RemoteApi.updateVideoEngagement(videoId, "leave", sessionId)
        } catch (e: RuntimeException) {
            // best-effort only
        }
    }
}
