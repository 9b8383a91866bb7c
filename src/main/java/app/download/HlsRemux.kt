/*
 * Merges a finished HLS release (index.m3u8 and its segments, as DownloadService.downloadHlsStream
 * stores them) into one MP4 for the gallery export. The release's playlists give a MediaPackage:
 * the variant's periods and those of its audio rendition, a period ending at each discontinuity or
 * new init map. Every period is demuxed twice (ChannelCopier.demuxSamples): first to learn each
 * track's format, sample count and times (ActionInvoker kind 0, SampleStatsUpdater), then to hand
 * its samples to the MediaMuxer through SampleWriter, which spreads them evenly over the track's
 * time range and logs their real times. Once the muxer is done, SampleFileCopier rewrites each
 * track's tables from those real times (SampleReader replays the log, or demuxes again for a
 * track too long to log). Written from the callers of
 * these parts; nothing else joined them.
 */
package app.download

import android.media.MediaCodec
import android.os.Build
import androidx.media3.common.util.MediaFormatUtil
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

internal object HlsRemux {

    private class Span(var first: Long, var last: Long, var count: Long, var step: Long)

    fun merge(index: File, target: File, cancelCheck: () -> Unit) {
        val media = mediaPackage(index)
        val state = TrackState()
        val declared = ArrayList<Long>()
        for (plan in listOfNotNull(media.video, media.audio)) {
            var start = 0L
            for (period in plan.periods) {
                period as MediaPeriod
                if (period.parts.isEmpty()) continue
                val container = containerOf(period.parts, cancelCheck)
                val found = LinkedHashMap<Int, SampleStats>()
                val invoker = ActionInvoker(found, 0, state.formats)
                ChannelCopier.demuxSamples(period.parts, container, cancelCheck, { id, format -> invoker(id, format) }, SampleStatsUpdater(found))
                val counted = found.values.filter { it.sampleCount > 0 }
                if (counted.isEmpty()) throw IOException("download_gallery_empty_media")
                val minimum = counted.minOf { it.minTimeUs }
                val length = counted.maxOf { it.maxTimeUs + stepOf(it) } - minimum
                state.periods.add(Period(minimum, found, length, start))
                state.sampleLists.add(period.parts)
                state.codecData.add(container)
                declared.add(period.durationUs)
                start += length
            }
        }
        // Each track's first and last time, count and sample step on the merged timeline.
        val spans = LinkedHashMap<Int, Span>()
        for (period in state.periods) {
            @Suppress("UNCHECKED_CAST")
            for ((id, stats) in period.tracks as Map<Int, SampleStats>) {
                if (stats.sampleCount == 0L) continue
                val first = period.start + stats.minTimeUs - period.minimum
                val last = period.start + stats.maxTimeUs - period.minimum
                val span = spans.getOrPut(id) { Span(first, last, 0L, 0L) }
                span.first = minOf(span.first, first)
                span.last = maxOf(span.last, last)
                span.count += stats.sampleCount
                span.step = maxOf(span.step, stepOf(stats))
            }
        }
        if (spans.isEmpty()) throw IOException("download_gallery_empty_media")
        val logs = HashMap<Int, IndexedLongArray>()
        RandomAccessFile(target, "rw").use { file ->
            file.setLength(0L)
            val muxer = NotificationChannels.createMediaMuxer(file.fd)
            try {
                val ranges = LinkedHashMap<Int, TimestampRange>()
                for ((id, span) in spans) {
                    state.trackIndexes[id] = muxer.addTrack(MediaFormatUtil.createMediaFormatFromFormat(state.formats.getValue(id)))
                    ranges[id] = TimestampRange(span.first, span.last, span.count)
                    // A longer track's times are not kept: SampleReader demuxes its periods again.
                    if (span.count <= 1_000_000L) logs[id] = IndexedLongArray(span.count.toInt())
                }
                muxer.start()
                val info = MediaCodec.BufferInfo()
                for ((i, period) in state.periods.withIndex()) {
                    val timelines = LinkedHashMap<Int, MediaTimeline>()
                    for ((id, format) in state.formats) timelines[id] = MediaTimeline(declared[i], format.sampleMimeType.orEmpty(), Build.VERSION.SDK_INT)
                    val invoker = ActionInvoker(LinkedHashMap<Int, SampleStats>(), 0, state.formats)
                    ChannelCopier.demuxSamples(
                        state.sampleLists[i], state.codecData[i], cancelCheck, { id, format -> invoker(id, format) },
                        SampleWriter(period, timelines, ranges, info, muxer, state, logs),
                    )
                    for (timeline in timelines.values) if (timeline.sampleCount > 0L) timeline.validateTimeline(0L)
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        }
        for ((id, span) in spans) {
            // Mode 1 is the audio track (found by its handler), the video track goes by its index.
            SampleFileCopier(id, target, cancelCheck, state)(span.first, span.last + maxOf(span.step, 1L), span.count, SampleReader(logs[id], state, cancelCheck, id))
        }
    }

    // The gap between a track's last two times; a lone sample has none.
    private fun stepOf(stats: SampleStats): Long = if (stats.step == Long.MAX_VALUE || stats.step < 0L) 0L else stats.step

    // The container of a period from its first bytes, as DownloadUtils.detectVideoMime names it;
    // packed audio may start with an ID3 tag.
    private fun containerOf(parts: List<EncryptedPart>, cancelCheck: () -> Unit): String {
        val head = ByteArray(376)
        var n = 0
        SegmentedInputStream(parts, cancelCheck).use { stream ->
            while (n < head.size) {
                val read = stream.read(head, n, head.size - n)
                if (read < 0) break
                n += read
            }
        }
        val bytes = head.copyOf(n)
        if (n >= 3 && String(bytes, 0, 3, Charsets.ISO_8859_1) == "ID3") return "audio/aac"
        return DownloadUtils.detectVideoMime(bytes, true) ?: throw IOException("download_unsupported_media")
    }

    // A master playlist gives its variant and audio rendition; a media playlist is the video plan.
    fun mediaPackage(index: File): MediaPackage {
        val lines = index.readLines().map { it.trim() }
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant < 0) return MediaPackage(plan(index), null)
        val dir = index.parentFile
        val video = lines.drop(variant + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            ?: throw IOException("download_hls_incomplete")
        val audio = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA:") && it.contains("TYPE=AUDIO") }
            ?.let { HlsDownloader.attributes(it.substringAfter(':'))["URI"] }
        return MediaPackage(plan(File(dir, video)), audio?.let { plan(File(dir, it)) })
    }

    // The periods of one local media playlist: its segments with their keys and IVs (the IV
    // attribute, else the media sequence number), the init map first in each period.
    private fun plan(playlist: File): PeriodPlan {
        val dir = playlist.parentFile
        val periods = ArrayList<MediaPeriod>()
        var parts = ArrayList<EncryptedPart>()
        var durationUs = 0L
        var key: File? = null
        var iv: ByteArray? = null
        var map: EncryptedPart? = null
        var sequence = 0L
        fun close() {
            if (parts.any { it !== map }) periods.add(MediaPeriod(parts, durationUs))
            parts = ArrayList()
            durationUs = 0L
        }
        for (line in playlist.readLines().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLongOrNull() ?: 0L
                line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> close()
                line.startsWith("#EXT-X-KEY:") -> {
                    val attrs = HlsDownloader.attributes(line.substringAfter(':'))
                    key = if (attrs["METHOD"] == "NONE") null else File(dir, attrs["URI"] ?: throw IOException("download_hls_incomplete"))
                    iv = attrs["IV"]?.let { hex -> hex.removePrefix("0x").removePrefix("0X").padStart(32, '0').chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    close()
                    val uri = HlsDownloader.attributes(line.substringAfter(':'))["URI"] ?: throw IOException("download_hls_incomplete")
                    map = EncryptedPart(File(dir, uri), key, iv)
                }
                line.startsWith("#EXTINF:") ->
                    durationUs += ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1_000_000L).toLong()
                line.isNotEmpty() && !line.startsWith("#") -> {
                    if (parts.isEmpty()) map?.let { parts.add(it) }
                    val segmentIv = iv ?: ByteArray(16).also { for (b in 0 until 8) it[15 - b] = (sequence ushr (8 * b)).toByte() }
                    parts.add(EncryptedPart(File(dir, line), key, if (key == null) null else segmentIv))
                    sequence++
                }
            }
        }
        close()
        if (periods.isEmpty()) throw IOException("download_hls_incomplete")
        return PeriodPlan(periods)
    }
}
