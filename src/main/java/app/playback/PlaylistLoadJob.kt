/*
 * The coroutine StreamController.load launches: its PlaybackSession sends a "prepare" transport
 * request for the target (through RemoteSource), and while token still equals the controller's
 * generation the session with its granted lease becomes the buffer and the answered candidates the
 * sources, then the first one starts. A policy rejection or an invalid answer fails for good; a
 * failed request or another status fails as retryable.
 */
package app.playback

import android.os.SystemClock
import app.panel.DevicePlaybackTarget
import app.panel.InvalidResponseException
import app.panel.NativeCatalogueCodec
import app.panel.NetworkPolicyRejectedException
import app.panel.PlaybackCandidate
import app.panel.PlaybackSession
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class PlaylistLoadJob(
    private val controller: StreamController,
    private val token: Long,
    private val target: DevicePlaybackTarget,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val c = controller
        try {
            // The network context is the first 32 hex digits of the session key's hash.
            val network = NativeCatalogueCodec.sha256Hex(c.sessionKey.toByteArray(Charsets.UTF_8)).take(32)
            val body = NativeCatalogueCodec.buildRequestBody("prepare", target, network, JsonObject())
            // The session sends it through the device-source client, on the IO
            // dispatcher (OuterLoadCoroutine's fetchOnIo).
            val session = PlaybackSession(RemoteSource(c, target, Ref.BooleanRef()), body)
            @Suppress("UNCHECKED_CAST")
            val sources = session.fetchOnIo().invoke(scope) as List<PlaybackCandidate>?
            if (token != c.generation || c.released) return
            if (sources == null) {
                c.lastErrorCode = session.status
                c.fail(false, true)
                return
            }
            c.buffer = session
            c.leaseExpiryMs = SystemClock.elapsedRealtime() + session.remainingLeaseMillis()
            c.sources = sources
            c.sourceIndex = 0
            c.loading = true
            c.loadNextSource()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (token != c.generation || c.released) return
            c.fail(false, e !is NetworkPolicyRejectedException && e !is InvalidResponseException)
        }
    }
}
