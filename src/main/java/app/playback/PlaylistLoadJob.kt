/*
 * The coroutine StreamController.load launches: it sends a "prepare" transport request for the
 * target (through RemoteSource), and while token still equals the controller's generation takes
 * the granted lease as the buffer and the answered candidates as the sources, then starts the
 * first one. A policy rejection or an invalid answer fails for good; a failed request or another
 * status fails as retryable.
 */
package app.playback

import android.os.SystemClock
import app.json.parseJson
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
            // The first commit's device-source client sends it: its reply carries the status as
            // priority and the answer's body as providerId.
            val reply = RemoteSource(c, target, Ref.BooleanRef()).requestSource("prepare", body)
            if (token != c.generation || c.released) return
            if (reply.priority !in 200..299) {
                c.lastErrorCode = reply.priority
                c.fail(false, true)
                return
            }
            val root = parseJson(reply.providerId.orEmpty()) as? JsonObject ?: throw InvalidResponseException()
            val session = PlaybackSession(NativeCatalogueCodec.parseLease(root, System.currentTimeMillis()))
            val candidates = root.getAsJsonArray("candidates") ?: throw InvalidResponseException()
            val sources = candidates.map { e ->
                val o = e as? JsonObject ?: throw InvalidResponseException()
                PlaybackCandidate(
                    null,
                    NativeCatalogueCodec.requireString(o, "uri"),
                    NativeCatalogueCodec.toHeaderMap(o.getAsJsonObject("headers") ?: JsonObject(), true),
                    NativeCatalogueCodec.requireString(o, "format"),
                    NativeCatalogueCodec.requireString(o, "quality"),
                    emptyMap(),
                    emptySet(),
                    null,
                    emptySet(),
                )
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
