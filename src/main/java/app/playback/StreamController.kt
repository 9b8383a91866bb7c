/*
 * Drives an ExoPlayer through the candidate streams of a DevicePlaybackTarget, configuring a
 * RuleHttpClient per candidate. Player errors are handled by resuming, moving to the next
 * candidate, reloading once or failing. Every load starts with reset, which bumps generation and
 * drops the load, link, timeout and refresh jobs; work launched afterwards is given the generation
 * current at launch. The attached PlaybackController hears about loading, binding and failures,
 * and after close, released makes most entry points return early.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import app.cast.CallbackAdapter
import app.common.SourceSwitchMemory
import app.task3.TaskRunnable
import app.panel.DevicePlaybackTarget
import app.panel.NativeCatalogueCodec
import app.panel.NetworkMonitor
import app.panel.NetworkPolicyRejectedException
import app.panel.PlaybackCandidate
import app.panel.PlaybackSession
import app.library.SessionStore
import app.state.PlaybackSessionState
import app.extractor.StreamSource
import app.util.RetryFlag
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class StreamController(context: Context, player: ExoPlayer) : Closeable {
    var player = player
    val context: Context = context.applicationContext
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var sources: List<PlaybackCandidate> = emptyList()
    /**
     * Allows one automatic reload per source: maybeRetry and onError set used before reloading,
     * and setSource, retry and retryPlayback clear it.
     */
    val retried = RetryFlag(7)
    var playbackId = ""
    val playbackParams: PlaybackSessionState = PlaybackSessionState().apply { id = "" }
    val cacheKey: SourceSwitchMemory = SourceSwitchMemory(2).apply { scopeKey = "" }

    var listener: PlaybackController? = null

    @JvmField
    var released = false
    val playerListener: PlayerEventListener = PlayerEventListener(this)
    @JvmField
    var generation = 0L
    /**
     * Read by remainingRetryMillis, which clamps to 0 once elapsedRealtime has passed it;
     * setSource resets it to 0.
     */
    @Volatile var leaseExpiryMs = 0L
    var loadJob: Job? = null
    var linkJob: Job? = null
    var refreshJob: Job? = null
    @JvmField
    var timeoutJob: Job? = null
    var buffer: PlaybackSession? = null
    var currentSource: DevicePlaybackTarget? = null
    var sourceIndex = 0
    var sourceAttempts = 0
    var playWhenReady = true
    var currentRules: RuleHttpClient? = null
    var currentStream: PlaybackCandidate? = null
    var sessionKey = ""
    var pendingTag: String? = null
    var finished = false
    var loading = false
    var lastErrorCode = 0
    var errorCount = 0
    var lastErrorTime = 0L

    val networkState = NetworkMonitor(this.context, LazyInitAction(this, 1))

    val connectivityReceiver = TaskRunnable(8, this)

    init {
        sessionKey = buildSessionKey()
        player.addListener(playerListener)
        ServerConfigManager.runWhenReady(connectivityReceiver)
        scope.launch(block = FlowCollectCoroutine(this, null))
    }

    fun isActive(): Boolean = !released && (loading || currentStream != null)
    fun remainingRetryMillis(): Long = maxOf(leaseExpiryMs - SystemClock.elapsedRealtime(), 0L)

    fun attachListener(controller: PlaybackController?) {
        // A controller attached late catches up, either shown loading or bound to the current
        // stream and rules when both exist; it is stored even after close.
        listener = controller
        if (released) return
        if (loading) {
            controller?.showLoading()
        } else {
            currentStream?.let { s -> currentRules?.let { controller?.bind(s, it) } }
        }
    }

    fun setPlayer(value: ExoPlayer, playWhenReady: Boolean) {
        if (released) return
        player.removeListener(playerListener)
        reset()
        player = value
        value.addListener(playerListener)
        this.playWhenReady = playWhenReady
        // load(true) may replace the given playWhenReady with the new player's u0() when its k()
        // is positive.
        if (currentSource != null) load(true)
    }

    fun retry() {
        if (released) return
        cacheKey.clear()
        retried.used = false
        sessionKey = buildSessionKey()
        if (currentSource != null && !finished) load(true)
    }

    fun setSource(target: DevicePlaybackTarget) {
        if (released) return
        // A remembered switch survives only when the new target is the one it switched to, so
        // findSourceIndex can still use it.
        if (cacheKey.toTarget != target.json.identity()) cacheKey.clear()
        playbackParams.id = ""; playbackParams.hasPlayed = false
        finished = false; currentSource = target; retried.used = false
        lastErrorCode = 0; leaseExpiryMs = 0L
        load(false)
    }

    fun maybeRetry() {
        if (!released && !loading) {
            if (playbackParams.hasPlayed && !retried.used) { retried.used = true; load(true); return }
            fail(false, true)
        }
    }

    fun load(reload: Boolean) {
        val source = currentSource ?: return
        // A reload keeps the player's u0() when k() is positive, while a fresh load always plays.
        if (reload && player.mediaItemCount > 0) playWhenReady = player.playWhenReady
        if (!reload) playWhenReady = true
        reset()
        sessionKey = buildSessionKey()
        loading = true
        listener?.showLoading()
        if (networkState.networkKey() == "offline") { fail(false, false); return }
        val l = generation
        loadJob = scope.launch(block = PlaylistLoadJob(this, l, source, null))
    }

    /**
     * Joins session generation, base URL, SHA-256 hex of the API key and network key, so
     * generation 3, URL B, hash H and network N give "3:B:H:N". A change in any part makes stored
     * scope keys stop matching.
     */
    fun buildSessionKey(): String {
        val sessionGeneration = SessionStore.sessionGeneration
        val baseUrl = ServerConfigManager.apiConfig.baseUrl()
        val keyHash = NativeCatalogueCodec.sha256Hex(
            ServerConfigManager.apiConfig.key().toByteArray(Charsets.UTF_8)
        )
        return "$sessionGeneration:$baseUrl:$keyHash:${networkState.networkKey()}"
    }

    fun reset() {
        generation += 1
        loadJob?.cancel(null); loadJob = null
        linkJob?.cancel(null); linkJob = null
        timeoutJob?.cancel(null); timeoutJob = null
        refreshJob?.cancel(null); refreshJob = null
        pendingTag = null
        // A failure while stopping the player is caught and passed to d_2.n, so the buffer and
        // rules are still closed.
        runCatching { player.stop(); player.clearMediaItems() }
        buffer?.close(); buffer = null
        currentRules?.close(); currentRules = null
        currentStream = null
        sources = emptyList()
        playbackId = ""; playbackParams.id = ""
        errorCount = 0; lastErrorTime = 0L
    }

    override fun close() {
        if (released) return
        player.removeListener(playerListener)
        released = true
        reset()
        listener = null
        networkState.close()
        ServerConfigManager.removeWhenReady(connectivityReceiver)
        scope.cancel()
    }

    fun fail(expired: Boolean, retryable: Boolean) {
        // finished blocks retry until retryPlayback is called. A retryable failure keeps the
        // remembered switch, while a final one clears it and passes expired to setActive.
        finished = true; reset(); loading = false
        if (retryable) { listener?.reset() }
        else { cacheKey.clear(); listener?.setActive(expired) }
    }

    fun onError(error: PlaybackException) {
        // Errors during a load, or for a media item whose a differs from playbackId, belong to an
        // earlier attempt and are ignored.
        if (released || loading) return
        val item = player.currentMediaItem ?: return
        if (item.mediaId != playbackId) return
        // For code 1002, the error fails as retryable before first play and as expired with no
        // lease time left; otherwise playback resumes in place at most twice per 30 s. For
        // example, errors at 0 s and 10 s resume and one at 25 s fails, but at 41 s the 31 s gap
        // resets the count.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            if (!playbackParams.hasPlayed) { fail(false, true); return }
            val remaining = buffer?.remainingLeaseMillis() ?: 0L
            if (remaining <= 0L) { fail(true, false); return }
            val now = SystemClock.elapsedRealtime()
            if (now - lastErrorTime >= 30_000L) errorCount = 0
            if (errorCount >= 2) { fail(false, true); return }
            errorCount++; lastErrorTime = now
            // The player resumes only if u0() was true and the listener is active.
            val resume = player.playWhenReady && listener?.isActive() == true
            player.seekToDefaultPosition()
            player.prepare()
            player.playWhenReady = resume
            return
        }
        // Walk the cause chain for an HTTP status or a policy rejection
        var th: Throwable? = error; var code = 0; var policy = false
        // At most 8 levels are walked, so a cyclic chain ends. A deeper InvalidResponseCodeException or
        // MediaCooldownException overwrites a shallower code, and a policy rejection wins over any
        // code.
        for (i in 0 until 8) {
            th?.let { if (it is HttpDataSource.InvalidResponseCodeException) code = it.responseCode }
            th?.let { if (it is MediaCooldownException) code = 429 }
            th?.let { if (it is NetworkPolicyRejectedException) policy = true }
            th = th?.cause
        }
        if (policy) { fail(false, false); return }
        lastErrorCode = code
        if (code == 429) { fail(false, true); return }
        if (listOf(400, 401, 403, 404, 410).contains(code)) { fail(false, true); return }
        if (playbackParams.hasPlayed) {
            val prefs = SessionStore.sp
            // Moves on only with autoplay_servers on, another candidate left and fewer than 3
            // attempts; for example, 3 sources at index 1 move to index 2.
            if (prefs.getBoolean("autoplay_servers", false) && sourceIndex + 1 < sources.size && sourceAttempts < 3) {
                sourceIndex++; loadNextSource()
                return
            }
        }
        if (playbackParams.hasPlayed && !retried.used) { retried.used = true; load(true); return }
        fail(false, true)
    }

    fun loadNextSource() {
        val candidate = sources.getOrNull(sourceIndex) ?: run { fail(false, false); return }
        currentRules?.close()
        currentRules = RuleHttpClient().apply {
            configure(candidate.uri.orEmpty(), candidate.mediaHttpsPorts, candidate.mediaHttpPorts)
            val copy = candidate.uriReplacements.toMap()
            // check throws IllegalStateException unless the client is configured, not closed and
            // not started, so the rules must be set before playback uses it.
            synchronized(lock) {
                check(configured && !closed && !started)
                rules = copy
            }
            setCertificateBytes(candidate.key)
        }
        currentStream = candidate; sourceAttempts++
        val mime = if (candidate.title == "hls") "application/x-mpegURL" else "video/mp2t"
        val stream = StreamSource(candidate.uri.orEmpty(), candidate.quality, mime, candidate.headers.orEmpty())
        // A fresh random id per attempt lets onError match errors to the current media item.
        playbackId = "device-playback-${UUID.randomUUID()}"; playbackParams.id = playbackId
        val uri = Uri.parse(candidate.uri)
        val mediaItem = MediaItem.Builder().setMediaId(playbackId).apply {
            if (uri != null) setUri(uri).setMimeType(mime)
        }.build()
        val gen = generation
        val factory = createMediaSource(context, candidate.uri.orEmpty(), stream, client = currentRules!!,
            drmCallback = LazyInitAction(this, 0),
            drmListener = CallbackAdapter(this, gen, 2)
        )
        loading = false
        listener?.bind(candidate, currentRules!!)
        player.setMediaSource(factory.createMediaSource(mediaItem))
        player.prepare()
        val sPlay = playWhenReady && listener?.isActive() == true
        player.playWhenReady = sPlay
        // The StallWatchdog is started only until playback has begun, and any earlier refreshJob
        // is given c(null) first.
        if (!playbackParams.hasPlayed) {
            refreshJob?.cancel(null)
            refreshJob = scope.launch(block = StallWatchdog(gen, this, currentRules!!, null))
        }
    }

    // Returns the index of the target that was left for the current one within the same scope, or -1
    fun findSourceIndex(entity: String, list: ArrayList<DevicePlaybackTarget?>): Int {
        // The entry is consumed on every call. It counts only when the scope key matches and the
        // current target is its toTarget: after a switch from A to B, a later call with B current
        // returns A's index.
        val cacheKeyStr = "${buildSessionKey()}|$entity"
        val cur = currentSource?.json?.identity()
        var entry = cacheKey.fromTarget
        if (cacheKey.scopeKey != cacheKeyStr || cacheKey.toTarget != cur) entry = null
        cacheKey.clear()
        return if (entry != null) list.indexOfFirst { it?.json?.identity() == entry } else -1
    }

    fun retryPlayback() {
        if (released || currentSource == null) return
        // Unlike retry, this clears finished, so it works after fail, and it keeps the remembered
        // switch.
        finished = false; retried.used = false; load(true)
    }

    fun rememberSource(entity: String, target: DevicePlaybackTarget?) {
        val cacheKeyStr = "${buildSessionKey()}|$entity"
        // A switch is recorded only after playback has started and when the two targets differ;
        // any earlier entry is cleared either way.
        val source = (if (released || !playbackParams.hasPlayed) null else currentSource)?.json?.identity()
        val candidate = target?.json?.identity()
        cacheKey.clear()
        if (cacheKeyStr.isNotEmpty() && source != null && candidate != null && source != candidate) {
            cacheKey.scopeKey = cacheKeyStr
            cacheKey.fromTarget = source
            cacheKey.toTarget = candidate
        }
    }
}
