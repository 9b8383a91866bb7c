package com.garvenix.orgs.data.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.download.DownloadItem
import app.download.DownloadUtils
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import files.MediaFileServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.Mp4MuxerShadow
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.nio.ByteBuffer

/**
 * An HLS stream of MPEG-TS segments holding ADTS AAC, served on 127.0.0.1, downloaded by
 * DownloadService and published to the gallery as one MP4 (the platform muxer stood in for by
 * Mp4MuxerShadow).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class, shadows = [Mp4MuxerShadow::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class HlsMergeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var files: MediaFileServer
    private var service: ServiceController<DownloadService>? = null
    private val counters = IntArray(0x2000)

    @Before
    fun setUp() {
        DownloadService.items.clear()
        DownloadService.started = false
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        files = MediaFileServer().start()
    }

    @After
    fun tearDown() {
        service?.destroy()
        files.close()
        DownloadService.items.clear()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: " + DownloadService.items.values.map { listOf(it.stateCode, it.error, it.exportStatus, it.exportError) } }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // One 188-byte TS packet of pid; the payload is padded by an adaptation field.
    private fun packet(pid: Int, start: Boolean, payload: ByteArray): ByteArray {
        val out = ByteBuffer.allocate(188)
        out.put(0x47).put(((if (start) 0x40 else 0) or (pid shr 8)).toByte()).put(pid.toByte())
        val stuffing = 184 - payload.size
        out.put(((if (stuffing > 0) 0x30 else 0x10) or (counters[pid]++ and 15)).toByte())
        if (stuffing > 0) {
            out.put((stuffing - 1).toByte())
            if (stuffing > 1) out.put(0).put(ByteArray(stuffing - 2) { -1 })
        }
        return out.put(payload).array()
    }

    // A PSI section with its MPEG-2 CRC, after a zero pointer field.
    private fun section(body: ByteArray): ByteArray {
        var crc = -1
        for (b in body) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return byteArrayOf(0) + body + ByteBuffer.allocate(4).putInt(crc).array()
    }

    // ADTS frame k: AAC LC, 8 kHz, mono, 20 bytes of payload.
    private fun frame(k: Int): ByteArray {
        val length = 27
        return byteArrayOf(-1, 0xF1.toByte(), 0x6C, (0x40 or (length shr 11)).toByte(), (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) +
            ByteArray(20) { (k + 1).toByte() }
    }

    // A segment: PAT, PMT (one ADTS stream on pid 0x101), then one PES a frame, each 128 ms on
    // from clock (90 kHz).
    private fun segment(frames: IntRange, clock: Long = 90_000L + frames.first * 11_520L): ByteArray {
        val pat = section(byteArrayOf(0, 0xB0.toByte(), 13, 0, 1, 0xC1.toByte(), 0, 0, 0, 1, 0xF0.toByte(), 0))
        val pmt = section(byteArrayOf(2, 0xB0.toByte(), 18, 0, 1, 0xC1.toByte(), 0, 0, 0xE1.toByte(), 1, 0xF0.toByte(), 0, 0x0F, 0xE1.toByte(), 1, 0xF0.toByte(), 0))
        val out = ByteArrayOutputStream()
        out.write(packet(0, true, pat))
        out.write(packet(0x1000, true, pmt))
        for (k in frames) {
            val pts = clock + (k - frames.first) * 11_520L
            val data = frame(k)
            val pes = byteArrayOf(0, 0, 1, 0xC0.toByte(), 0, (8 + data.size).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
                (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), ((pts shr 14) or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1) or 1).toByte())
            out.write(packet(0x101, true, pes + data))
        }
        return out.toByteArray()
    }

    private class Mp4(val bytes: ByteArray) {
        fun children(from: Int, to: Int): List<Pair<String, IntRange>> {
            val list = ArrayList<Pair<String, IntRange>>()
            var at = from
            while (at < to) {
                val size = ByteBuffer.wrap(bytes, at, 4).int
                list.add(String(bytes, at + 4, 4, Charsets.ISO_8859_1) to (at + 8 until at + size))
                at += size
            }
            return list
        }

        fun find(vararg path: String): IntRange {
            var range = 0 until bytes.size
            for (type in path) range = children(range.first, range.last + 1).last { it.first == type }.second
            return range
        }

        fun int(at: Int) = ByteBuffer.wrap(bytes, at, 4).int
    }

    // Serves the playlist and its files under /live, downloads it through the service and gives
    // the MP4 the export published.
    private fun download(playlist: String, bodies: Map<String, ByteArray>): Mp4 {
        files.bodies["/live/index.m3u8"] = playlist.toByteArray()
        bodies.forEach { (name, body) -> files.bodies["/live/$name"] = body }
        // Robolectric's resolver numbers MediaStore inserts from 1; the published copy lands here.
        val published = ByteArrayOutputStream()
        val entry = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString() + "/1")
        shadowOf(app.contentResolver).registerOutputStream(entry, published)

        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val intent = DownloadUtils.buildStartIntent(activity, "movie", "Harbor", "Main", -1, "720p", listOf(files.url("/live/index.m3u8")), "", -1, "Main")
        service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        waitFor { DownloadService.items.values.any { it.stateCode == 2 } }
        val item: DownloadItem = DownloadService.items.values.single()
        assertEquals("ready" to "", item.exportStatus to item.exportError)
        assertEquals(entry.toString(), item.exportUri)
        return Mp4(published.toByteArray())
    }

    // The 16 frames as one audio track of the MP4.
    private fun assertMerged(mp4: Mp4) {
        // The muxer's movie box turned free when the rewritten one was appended.
        assertEquals(listOf("ftyp", "mdat", "free", "moov"), mp4.children(0, mp4.bytes.size).map { it.first })
        assertEquals(1, mp4.children(mp4.find("moov").first, mp4.find("moov").last + 1).count { it.first == "trak" })
        assertEquals("soun", String(mp4.bytes, mp4.find("moov", "trak", "mdia", "hdlr").first + 8, 4, Charsets.ISO_8859_1))
        val stbl = arrayOf("moov", "trak", "mdia", "minf", "stbl")
        // 16 frames without their ADTS headers, each 1024 ticks of 8 kHz on from the one before:
        // one stts run.
        val stsz = mp4.find(*stbl, "stsz")
        assertEquals(16 to 20, mp4.int(stsz.first + 8) to mp4.int(stsz.first + 12))
        val stts = mp4.find(*stbl, "stts")
        assertEquals(listOf(1, 16, 1024), listOf(mp4.int(stts.first + 4), mp4.int(stts.first + 8), mp4.int(stts.first + 12)))
        assertEquals(16 * 1024, mp4.int(mp4.find("moov", "trak", "mdia", "mdhd").first + 16))
        // The chunk offsets point at each frame in the mdat, in order.
        val stco = mp4.find(*stbl, "stco")
        for (k in 0 until 16) {
            val at = mp4.int(stco.first + 8 + 4 * k)
            assertArrayEquals(frame(k).copyOfRange(7, 27), mp4.bytes.copyOfRange(at, at + 20))
        }
    }

    @Test
    fun tsSegmentsDownloadIntoOneMp4WithTheirAudioTrackAndSamples() {
        assertMerged(download(
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:1.024,\na.ts\n#EXTINF:1.024,\nb.ts\n#EXT-X-ENDLIST\n",
            mapOf("a.ts" to segment(0 until 8), "b.ts" to segment(8 until 16)),
        ))
    }

    @Test
    fun aes128SegmentsAcrossADiscontinuityFollowOnInOneTrack() {
        // No IV attribute: each segment's IV is its media sequence number (5, then 6). After the
        // discontinuity the clock starts over; the second period follows the first.
        val key = ByteArray(16) { (it * 7).toByte() }
        fun encrypt(sequence: Int, plain: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16).also { it[15] = sequence.toByte() }))
            doFinal(plain)
        }
        assertMerged(download(
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n" +
                "#EXTINF:1.024,\na.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.024,\nb.ts\n#EXT-X-ENDLIST\n",
            mapOf("k.key" to key, "a.ts" to encrypt(5, segment(0 until 8)), "b.ts" to encrypt(6, segment(8 until 16, 3_000L))),
        ))
    }
}
