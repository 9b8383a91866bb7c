/*
 * Builds the WebM bytes once in the constructor, then answers every request with all of them and a
 * 200, after appending the request's path to requested. The system picks the port at bind time, so
 * url is the only way to reach the server, and stop ends it at once.
 */
package testing

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Serves [seconds] of a 16x16 VP8 video track (WebM, 25 frames a second, seekable through its cues) on
 * 127.0.0.1 for any path, and gives the host a VP8 decoder (Robolectric's pass-through codec), as a
 * phone has: the player then selects the video track.
 */
class VideoServer(seconds: Int = 120) {
    /**
     * The list is synchronized because the handler runs on the pool's threads while the test reads
     * the list.
     */
    val requested: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vp8.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 1920, 1080)).setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        val webm = webm(seconds)
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            exchange.responseHeaders.add("Content-Type", "video/webm")
            exchange.sendResponseHeaders(200, webm.size.toLong())
            exchange.responseBody.use { it.write(webm) }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)

    /** An EBML element with an 8-byte size. */
    private fun el(id: Long, vararg body: ByteArray): ByteArray {
        val data = ByteArrayOutputStream().apply { body.forEach { write(it) } }.toByteArray()
        val out = ByteArrayOutputStream()
        // Writes the ID's bytes big-endian and leaves out its leading zero bytes, so 0xA3 takes
        // one byte and 0x1A45DFA3 takes four.
        for (shift in 24 downTo 0 step 8) if (id shr shift != 0L) out.write((id shr shift).toInt() and 0xff)
        // The byte 0x01 marks an 8-byte size, and the body length fills the seven bytes after it.
        out.write(1)
        for (shift in 48 downTo 0 step 8) out.write((data.size.toLong() shr shift).toInt() and 0xff)
        out.write(data)
        return out.toByteArray()
    }

    private fun uint(v: Long) = ByteArray(4) { (v shr (24 - 8 * it)).toByte() }

    /** One cluster each 10 s; the cues (before the clusters) point at them from the segment's data. */
    private fun webm(seconds: Int): ByteArray {
        val header = el(0x1A45DFA3, el(0x4286, uint(1)), el(0x42F7, uint(1)), el(0x42F2, uint(4)), el(0x42F3, uint(8)),
            el(0x4282, "webm".toByteArray()), el(0x4287, uint(2)), el(0x4285, uint(2)))
        // A timecode scale of 1,000,000 ns makes every timecode a millisecond. The duration is a
        // big-endian double in those units, 120000.0 for 120 s.
        val info = el(0x1549A966, el(0x2AD7B1, uint(1_000_000)), el(0x4489, java.nio.ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array()))
        val tracks = el(0x1654AE6B, el(0xAE, el(0xD7, uint(1)), el(0x73C5, uint(1)), el(0x83, uint(1)),
            el(0x86, "V_VP8".toByteArray()), el(0xE0, el(0xB0, uint(16)), el(0xBA, uint(16)))))
        // Makes ceil(seconds / 10) clusters: 120 s gives 12 and 15 s gives 2. The last cluster
        // keeps only the frames before the end, 125 of them for 15 s.
        val clusters = (0 until (seconds + 9) / 10).map { c ->
            val frames = (0 until 250).filter { c * 10_000 + it * 40 < seconds * 1000 }.map { f ->
                el(0xA3, byteArrayOf(0x81.toByte(), (f * 40 shr 8).toByte(), (f * 40).toByte(), 0x80.toByte()), ByteArray(16))
            }
            // Each frame is a SimpleBlock of track 1 with the keyframe flag set and 16 zero bytes
            // of payload. Its time, f * 40 ms, is relative to the cluster's time, and the largest
            // offset, 9960, fits in the block's signed 16 bits.
            el(0x1F43B675, el(0xE7, uint(c * 10_000L)), *frames.toTypedArray())
        }
        fun cues(positions: List<Long>) = el(0x1C53BB6B, *positions.mapIndexed { c, position ->
            el(0xBB, el(0xB3, uint(c * 10_000L)), el(0xB7, el(0xF7, uint(1)), el(0xF1, uint(position))))
        }.toTypedArray())
        // The cues are built first with zero positions only to measure them. Every value is four
        // bytes in a fixed-size element, so their size stays the same when the real positions go
        // in.
        val first = (info.size + tracks.size + cues(clusters.map { 0L }).size).toLong()
        // Positions count from the start of the segment's data, after info, tracks and cues. Each
        // later cluster starts where the one before it ends.
        val positions = clusters.runningFold(first) { at, cluster -> at + cluster.size }.dropLast(1)
        return header + el(0x18538067, info, tracks, cues(positions), *clusters.toTypedArray())
    }
}
