/*
 * One device playback session of a stream: it sends the transport's prepare for its streams
 * (fetchPlayableStreams, which OuterLoadCoroutine runs on the IO dispatcher) and
 * holds the lease the catalogue granted for them (see DevicePlaybackLease). remainingLeaseMillis
 * tells how long the lease still holds, 0 once it has run out or the session is closed; close ends
 * the session.
 */
package app.panel

import app.json.parseJson
import com.google.gson.JsonObject
import java.io.Closeable

class PlaybackSession(
    private val client: DeviceSourceClient,
    private val request: ByteArray,
    private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {
    @Volatile
    var closed = false
        private set

    /** The lease the prepare's answer granted; fetchPlayableStreams sets it. */
    lateinit var lease: DevicePlaybackLease
        private set

    /** The prepare's answer status (the reply's priority). */
    var status = 0
        private set

    /**
     * Sends the prepare request: a 2xx answer grants the lease and gives its candidates, any other
     * status gives null; an answer that is no grant throws InvalidResponseException.
     */
    suspend fun fetchPlayableStreams(): List<PlaybackCandidate>? {
        val reply = client.requestSource("prepare", request)
        status = reply.priority
        if (status !in 200..299) return null
        val root = parseJson(reply.providerId.orEmpty()) as? JsonObject ?: throw InvalidResponseException()
        lease = NativeCatalogueCodec.parseLease(root, clock())
        val candidates = root.getAsJsonArray("candidates") ?: throw InvalidResponseException()
        return candidates.map { e ->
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
    }

    fun remainingLeaseMillis(): Long = if (closed) 0L else maxOf(0L, lease.expiresAtMs - clock())

    override fun close() {
        closed = true
    }
}
