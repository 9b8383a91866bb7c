/*
 * Keeps at most two playback sessions on the main thread, keyed by random tokens, each with a
 * delayed task posted for fifteen seconds. A session moves from PENDING to FULLSCREEN, then to
 * RETURNED or CLOSED. completePending hands a returned session to its listener, consumeSession
 * lets the caller take a RETURNED session once, and release and cancelPending abandon it. Every
 * path that drops a holder also removes its delayed task, and closeSession also tears down the
 * controller, ad cache, channel reference and data source.
 */
package app.playback

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.UUID

object SessionRegistry {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered map from token to holder, touched only after the main-thread check, so it
     * needs no locking.
     */
    private val sessions = LinkedHashMap<String, SessionHolder>()

    private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper())

    /**
     * The require calls throw IllegalArgumentException for a kind other than channel or match, a
     * blank key, a stale session, an index outside sources, or a third session.
     */
    fun startSession(session: PlaybackSession, callback: StringCallback): String {
        checkMainThread()
        require(session.kind in listOf("channel", "match") && session.key.isNotBlank() && session.isValid())
        require(session.index in session.sources.indices && session.player.mediaItemCount > 0)
        require(sessions.size < 2)
        val token = UUID.randomUUID().toString()
        val timeout = DeferredCall(token, 0)
        sessions[token] = SessionHolder(session, callback, timeout)
        // The task runs only if no other call has removed it first, since every path that removes
        // a holder also cancels it.
        mainHandler.postDelayed(timeout, 15_000L)
        return token
    }

    /**
     * Acts only on a PENDING session: it cancels the task, then closes a stale session or moves it
     * to FULLSCREEN, and to RETURNED when returnArmed is set, before notifying the listener with
     * the token.
     */
    @JvmStatic
    fun completePending(token: String) {
        checkMainThread()
        val holder = sessions[token] ?: return
        val target = holder.queue
        if (target.phase != PlaybackPhase.PENDING) {
            return
        }
        mainHandler.removeCallbacks(holder.task)
        val session = holder.session
        when {
            !session.isValid() -> closeSession(token, holder)
            target.phase != PlaybackPhase.PENDING -> closeSession(token, holder)
            else -> {
                target.phase = PlaybackPhase.FULLSCREEN
                if (target.phase == PlaybackPhase.FULLSCREEN && target.returnArmed) {
                    target.phase = PlaybackPhase.RETURNED
                    val listener = holder.listener.get()
                    // If the listener reference yields null, nobody can take the session, so it is
                    // closed.
                    if (listener != null) {
                        (listener as StringCallback).onMessage(token)
                    } else {
                        closeSession(token, holder)
                    }
                    // If the listener neither consumed nor closed the session during onMessage and
                    // a controller is still attached, it is closed here so the controller is not
                    // left open.
                    if (session.playbackController != null && sessions[token] === holder && target.phase === PlaybackPhase.RETURNED) {
                        closeSession(token, holder)
                    }
                } else {
                    // Without returnArmed the session never reaches RETURNED, so consumeSession
                    // could not take it, and it is closed right away.
                    closeSession(token, holder)
                }
            }
        }
    }

    /**
     * Disarms the return, leaves a FULLSCREEN session registered, and closes and tears down a
     * session in any other phase.
     */
    fun release(token: String) {
        checkMainThread()
        val holder = sessions[token] ?: return
        val target = holder.queue
        target.returnArmed = false
        if (target.phase == PlaybackPhase.FULLSCREEN) {
            return
        }
        target.phase = PlaybackPhase.CLOSED
        closeSession(token, holder)
    }

    /**
     * Drops a still-pending session and its task without the teardown closeSession does, so the
     * controller, ads and data source are left untouched.
     */
    fun cancelPending(token: String) {
        checkMainThread()
        val holder = sessions[token] ?: return
        val target = holder.queue
        if (target.phase != PlaybackPhase.PENDING) return
        target.phase = PlaybackPhase.CLOSED
        sessions.remove(token)
        mainHandler.removeCallbacks(holder.task)
    }

    /**
     * Returns the session only when it is RETURNED, first moving it to CLOSED and unregistering it
     * so a second call gets null. A stale session is closed instead, and any other phase returns
     * null and leaves the session registered.
     */
    fun consumeSession(token: String): PlaybackSession? {
        checkMainThread()
        val holder = sessions[token] ?: return null
        val session = holder.session
        if (!session.isValid()) {
            closeSession(token, holder)
            return null
        }
        val target = holder.queue
        val returned = target.phase === PlaybackPhase.RETURNED
        if (returned) target.phase = PlaybackPhase.CLOSED
        if (!returned) {
            return null
        }
        sessions.remove(token)
        mainHandler.removeCallbacks(holder.task)
        return session
    }

    /**
     * Each resource reference is set to null after release, so later code sees it gone.
     */
    private fun closeSession(token: String, holder: SessionHolder) {
        sessions.remove(token)
        mainHandler.removeCallbacks(holder.task)
        val target = holder.queue
        target.phase = PlaybackPhase.CLOSED
        val session = holder.session
        session.playbackController?.close()
        session.playbackController = null
        (session.ads.ad as app.ads.AdStore?)?.clear()
        session.ads.ad = null
        session.ads.filterState.host = WeakReference(null)
        session.dataSource?.close()
        session.dataSource = null
        // runCatching keeps a failure in this last call from escaping the close.
        runCatching { session.player.release() }
    }

    /** The tokens the registry still holds, in any phase (the channel screen's hand-off check). */
    val pending: Map<String, *> get() = sessions
}
