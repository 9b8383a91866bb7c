/*
 * Tries playback sources one after another until one gives a player that is ready to play, and
 * hands that player back to the caller. prepareMedia orders the sources and resolves each into
 * quality variants. Variants are tried from a selected index upward, each with a fresh player that
 * gets up to 35 seconds to get ready. A failure judged retryable re-resolves the same source once.
 * Any player that is not returned is released, together with its network client. A ready result
 * can be parked with retainSession under a token that expires after 15 seconds, with at most two
 * held at once, and the shared handler and session map are used from the main thread, as
 * checkMainThread enforces.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.extractor.extract
import app.library.SessionStore
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerResolver
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal object PlaybackPreparer {
    /**
     * Runs both the readiness poll and the session expiry callbacks on the main looper, the same
     * thread that guards the session map.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps insertion order, so the first key is always the oldest retained session, which
     * retainSession evicts first; the map has no locking and relies on main-thread access.
     */
    private val sessions = LinkedHashMap<String, PendingSession>()

    private fun createPlayer(context: Context): ExoPlayer {
        // An unset decoder preference falls back to "hw+".
        val decoder = SessionStore.sp.getString("player_decoder", null) ?: "hw+"
        val builder = ExoPlayer.Builder(context, createRenderersFactory(context, decoder, null, null, false))
        builder.setSeekBackIncrementMs(10_000L)
        builder.setSeekForwardIncrementMs(10_000L)
        builder.setLoadControl(createLoadControl(context, false))
        val player = builder.build()
        player.playWhenReady = false
        player.setHandleAudioBecomingNoisy(false)
        return player
    }

    suspend fun prepareMedia(
        context: Context,
        postId: String,
        episodeId: String,
        title: String,
        image: String,
        sources: List<Source>,
        preferredSourceIndex: Int,
        autoSelectQuality: Boolean,
        preferredQualityLabel: String,
        progress: (attemptedSources: Int, totalSources: Int, source: Source, preparing: Boolean) -> Unit,
    ): PlaybkResult? {
        // Players are created and listened to here, so this must run on the main thread.
        checkMainThread()
        // This early return must come before coerceIn below, because coerceIn(0, -1) on an empty
        // list would throw.
        if (sources.isEmpty()) return null

        // Indices into sources, in the order they should be tried.
        val orderedSources = ServerResolver.reorderSources(
            sources,
            preferredSourceIndex.coerceIn(0, sources.lastIndex),
            autoSelectQuality,
        )
        val appContext = context.applicationContext

        // attempt counts tries and sourceIndex points into sources; for example, an order of [2,
        // 0, 1] tries sources[2] first as attempt 0.
        for ((attempt, sourceIndex) in orderedSources.withIndex()) {
            val source = sources[sourceIndex]
            // Only the first source tried gets the caller's quality label; later sources and
            // retries pass an empty label instead.
            var preferredQuality = if (attempt == 0) preferredQualityLabel else ""
            var retried = false
            while (true) {
                // Checks for cancellation before each resolve, so a cancelled caller starts no
                // further network work.
                coroutineContext.ensureActive()
                progress(attempt + 1, orderedSources.size, source, false)
                val resolved = extract(source.url)
                // An empty resolution drops this source, even during a retry, and moves on to the
                // next.
                if (resolved.isEmpty()) break
                var selectedQualityIndex = selectTrackIndex(
                    preferredQuality,
                    SessionStore.sp.getString("play_quality", "auto") ?: "auto",
                    resolved,
                )
                var retry = false
                // Walks upward from the selected index; with 3 variants and index 1 it tries 1,
                // then 2, then stops, and an index outside the range tries none.
                while (selectedQualityIndex in resolved.indices) {
                    coroutineContext.ensureActive()
                    val resolvedSource = resolved[selectedQualityIndex]
                    var ready = false
                    // Each variant gets its own player, so a failed player's state never carries
                    // into the next attempt.
                    val player = createPlayer(appContext)
                    var network: RuleHttpClient? = null
                    try {
                        network = RuleHttpClient()
                        setMaxVideoResolution(
                            player,
                            SessionStore.sp.getString("play_quality", "auto") ?: "auto",
                        )
                        val finalUrl = resolvedSource.url?.let(Uri::parse)
                        // The random UUID keeps media IDs unique even when the same source and
                        // quality indices are tried again after a retry.
                        val mediaId = "prepared:${UUID.randomUUID()}:$sourceIndex:$selectedQualityIndex"
                        // A blank mime type falls back to one inferred from the URL.
                        val mimeType = resolvedSource.mimeType.takeUnless { it.isBlank() }
                            ?: inferMimeType(resolvedSource.url)
                        val factory = createMediaSource(
                            appContext,
                            resolvedSource.url,
                            resolvedSource,
                            client = network,
                        )
                        // Null when the variant has no URL, in which case no local configuration
                        // is passed on.
                        val mediaItem = MediaItem.Builder().setMediaId(mediaId).apply {
                            if (finalUrl != null) setUri(finalUrl).setMimeType(mimeType)
                        }.build()
                        player.setMediaSource(factory.createMediaSource(mediaItem))
                        // The second progress call, with preparing set to true, comes after the
                        // media is set and before preparation starts.
                        progress(attempt + 1, orderedSources.size, source, true)

                        // A timeout yields null, and it cancels the suspended block, whose
                        // cancellation handler then detaches the listener and stops the poll.
                        val outcome = withTimeoutOrNull(35_000L) {
                            suspendCancellableCoroutine<PlayerOutcome> { continuation ->
                                var done = false
                                lateinit var listener: Player.Listener
                                lateinit var poll: Runnable

                                fun completeRelease(result: PlayerOutcome) {
                                    if (done) return
                                    done = true
                                    player.removeListener(listener)
                                    mainHandler.removeCallbacks(poll)
                                    // Resumes only a continuation that is still active, so one
                                    // that has already been cancelled is left alone.
                                    if (continuation.isActive) continuation.resume(result)
                                }

                                // Reports failure as soon as an error value is present, and
                                // success only after every later check passes; any check that
                                // fails returns without completing, so the next poll tries again.
                                fun releaseIfIdle() {
                                    if (done) return
                                    val error = player.playerError
                                    if (error != null) {
                                        completeRelease(PlayerOutcome(false, error))
                                        return
                                    }
                                    if (player.playbackState != Player.STATE_READY) return
                                    val trackGroups = player.currentTracks.groups
                                    if (trackGroups.isEmpty()) return
                                    if (trackGroups.none { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }) return
                                    if (player.bufferedPosition <= player.currentPosition && player.totalBufferedDuration <= 0L) return
                                    completeRelease(PlayerOutcome(true, null))
                                }

                                listener = object : Player.Listener {
                                    override fun onPlayerError(error: PlaybackException) = releaseIfIdle()
                                }

                                // Re-posts itself every 120 ms until done; its first run waits 220
                                // ms after prepare.
                                poll = Runnable {
                                    releaseIfIdle()
                                    if (!done) mainHandler.postDelayed(poll, 120L)
                                }

                                continuation.invokeOnCancellation {
                                    completeRelease(PlayerOutcome(ready = false, error = null))
                                }

                                // The listener is attached before prepare, so an error raised
                                // early is not missed.
                                player.addListener(listener)
                                player.prepare()
                                mainHandler.postDelayed(poll, 220L)
                            }
                        }
                        // A timeout (null) and a failed outcome both fall through to the retry
                        // decision.
                        if (outcome?.ready == true) {
                            // If cancellation lands here, ready is still false, so the finally
                            // block releases the player.
                            coroutineContext.ensureActive()
                            ready = true
                            // Setting ready before returning keeps the finally block from
                            // releasing the player, which the caller now owns.
                            return PlaybkResult(
                                player = player,
                                sources = sources.toList(),
                                resolved = resolved,
                                sourceIndex = sourceIndex,
                                qualityIndex = selectedQualityIndex,
                                automatic = autoSelectQuality,
                                postId = postId,
                                episodeId = episodeId,
                                title = title,
                                image = image,
                                client = network,
                                hasEpisodeId = episodeId.isNotBlank(),
                            )
                        }
                        // At most one retry per source, because once retried is set this stays
                        // false; on timeout the error passed to shouldRetry is null.
                        retry = !retried && isRelayRefreshRequired(outcome?.error)
                    } finally {
                        if (!ready) {
                            releasePlayer(player, network)
                        }
                    }
                    // A retryable failure skips the remaining variants and re-resolves the source
                    // instead.
                    if (retry) break
                    selectedQualityIndex++
                }
                if (!retry) break
                // A retryable failure resolves the same source once more.
                retried = true
                // The retry no longer honours the preferred quality label.
                preferredQuality = ""
            }
        }

        // Reached only when every source and every variant has failed.
        return null
    }

    /**
     * Removes expired sessions, then the oldest ones until fewer than two remain, releasing their
     * players; with two held, the older is released before the new one is added.
     */
    fun retainSession(session: PlaybkResult): String {
        checkMainThread()
        removeExpiredSessions()
        while (sessions.size >= 2) {
            removeSession(sessions.keys.first())
        }
        val token = UUID.randomUUID().toString()
        // The expire runnable releases the session after 15 seconds unless removeSession cancels
        // it first.
        val expire = DeferredCall(token, 1)
        val expiresAt = SystemClock.uptimeMillis() + 15_000L
        sessions[token] = PendingSession(session, expiresAt, expire)
        mainHandler.postDelayed(expire, 15_000L)
        return token
    }

    /** Hands the session under [token] to its taker (the player screen): its expiry stops and nothing releases it here. */
    fun takeSession(token: String): PlaybkResult? {
        checkMainThread()
        val taken = sessions.remove(token) ?: return null
        mainHandler.removeCallbacks(taken.expire)
        return taken.session
    }

    /**
     * Releases the player and network only; the map entry and its expiry callback are removed
     * solely by removeSession.
     */
    fun releaseSession(session: PlaybkResult) {
        checkMainThread()
        releasePlayer(session.player, session.network)
    }

    @JvmStatic
    fun removeSession(token: String) {
        checkMainThread()
        // An unknown or already removed token does nothing, so an expiry that fires after a manual
        // removal is harmless.
        val removed = sessions.remove(token) ?: return
        mainHandler.removeCallbacks(removed.expire)
        releaseSession(removed.session)
    }

    fun removeExpiredSessions() {
        val now = SystemClock.uptimeMillis()
        // Collects the expired keys first, then removes each one through removeSession, so their
        // callbacks are cancelled and their players released.
        val expired = sessions
            .filterValues { session -> session.expiresAt <= now }
            .keys
            .toList()
        expired.forEach(::removeSession)
    }

    fun releasePlayer(
        player: ExoPlayer,
        network: RuleHttpClient?,
    ) {
        // Closes the network client first; each player step sits in its own runCatching, so a
        // throw in one does not skip the others.
        network?.close()
        runCatching { player.stop() }
        runCatching { player.clearMediaItems() }
        runCatching { player.release() }
    }

    private fun checkMainThread() {
        // Throws IllegalStateException with this message when called from any thread other than
        // the main looper's.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Prepared playback ownership is main-thread only"
        }
    }
}
