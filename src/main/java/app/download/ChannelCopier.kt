/*
 * Shared helpers of the download code: size labels, HLS detection, origin comparison, which errors
 * end a download at once, the check that a finished file holds media rather than a page, the
 * checks of a picked download folder (a document tree), and the run-length entries of the sample
 * tables that SizedBlock and EncodeBlock write.
 * Written from its callers (DownloadService, DownloadItem, HttpDownloader, the downloads list and
 * the player).
 */
package app.download

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.ts.AdtsExtractor
import androidx.media3.extractor.ts.TsExtractor
import java.io.File
import java.nio.channels.FileChannel
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.jvm.internal.Ref

object ChannelCopier {
    /** The gallery entry a finished download was exported to (DownloadUtils.findDownloadedMediaInGallery). */
    @JvmStatic
    fun findSavedMedia(context: android.content.Context, item: DownloadItem): SavedMediaInfo? =
        DownloadUtils.findDownloadedMediaInGallery(context, item)


    // 0 B, 512 B, 1.5 KB, 12.3 MB, 1.02 GB: one decimal below 100 units, none above.
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "${maxOf(bytes, 0L)} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024.0 && unit < units.size - 1) {
            value /= 1024.0
            unit++
        }
        return if (value >= 100.0) String.format(Locale.US, "%.0f %s", value, units[unit])
        else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    // A URL whose path (query and fragment left off) ends in .m3u8.
    @JvmStatic
    fun isHlsUrl(url: String): Boolean {
        val path = url.substringBefore('#').substringBefore('?').lowercase(Locale.ROOT)
        return path.endsWith(".m3u8")
    }

    // The saved name names a playlist, or the MIME type is an HLS one.
    @JvmStatic
    fun isHlsMarker(name: String, mimeType: String): Boolean {
        val mime = mimeType.lowercase(Locale.ROOT)
        return isHlsUrl(name) || name.contains(".m3u8") || mime.contains("mpegurl")
    }

    // Same scheme, host and effective port.
    @JvmStatic
    fun isSameOrigin(a: URL, b: URL): Boolean =
        a.protocol.equals(b.protocol, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            (if (a.port < 0) a.defaultPort else a.port) == (if (b.port < 0) b.defaultPort else b.port)

    // The item's allow-listed headers; a cross-origin request (after a redirect off the page's
    // origin) goes without the cookie, referer and origin.
    @JvmStatic
    fun buildHeaders(headers: Map<String, String>, sameOrigin: Boolean): Map<String, String> =
        if (sameOrigin) headers
        else headers.filterKeys { it.lowercase(Locale.ROOT) !in setOf("cookie", "referer", "origin") }

    // Errors no other server or retry can mend: no storage space or no permission to write.
    @JvmStatic
    fun isFatal(error: Throwable): Boolean {
        if (error is SecurityException) return true
        val message = error.message ?: return false
        return message.contains("ENOSPC") || message.contains("No space left", ignoreCase = true) ||
            message.contains("EACCES")
    }

    // Throws when the file's first bytes are no MP4, MPEG-TS, Matroska/WebM or AVI container.
    @JvmStatic
    fun verify(file: File) {
        val head = ByteArray(376)
        val n = file.inputStream().use { input ->
            var total = 0
            while (total < head.size) {
                val read = input.read(head, total, head.size - total)
                if (read < 0) break
                total += read
            }
            total
        }
        if (n < 8) throw IOException("download_unsupported_media")
        val box = String(head, 4, 4, Charsets.ISO_8859_1)
        val mp4 = box == "ftyp" || box == "moov" || box == "mdat" || box == "free" || box == "styp"
        val ts = head[0] == 0x47.toByte() && (n < 189 || head[188] == 0x47.toByte())
        val mkv = head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() && head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte()
        val avi = String(head, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(head, 8, 4, Charsets.ISO_8859_1) == "AVI "
        if (!mp4 && !ts && !mkv && !avi) throw IOException("download_unsupported_media")
    }

    // Ends a sample-table rewrite whose samples do not fit the table being written.
    @JvmStatic
    fun abort(): Nothing = throw IOException("download_gallery_invalid_sample")

    // The unsigned 32-bit value at position of source; its four bytes must end by end.
    @JvmStatic
    fun readLongAt(end: Long, position: Long, source: ByteSink): Long {
        if (position < 0L || position + 4L > end) abort()
        return source.readInt(position).toLong() and 0xFFFFFFFFL
    }

    // Adds one sample whose table value is value to the open run (runValue, runCount); a different
    // value first writes the open run as an entry. Values are unsigned 32-bit durations.
    @JvmStatic
    fun copyChunk(runValue: Ref.LongRef, runCount: Ref.LongRef, entries: Ref.IntRef, sink: ByteSink, value: Long) {
        if (value < 0L || value > 0xFFFFFFFFL) abort()
        if (runCount.element > 0L && runValue.element == value) {
            runCount.element++
            return
        }
        finishChunk(sink, entries, runCount, runValue)
        runValue.element = value
        runCount.element = 1L
    }

    // Writes the open run, if it holds any sample, as one (count, value) entry and counts it.
    @JvmStatic
    fun finishChunk(sink: ByteSink, entries: Ref.IntRef, runCount: Ref.LongRef, runValue: Ref.LongRef) {
        if (runCount.element == 0L) return
        if (runCount.element > 0xFFFFFFFFL || entries.element == Int.MAX_VALUE) abort()
        sink.writeInt(runCount.element.toInt())
        sink.writeInt(runValue.element.toInt())
        entries.element++
        runCount.element = 0L
    }

    // Throws unless uri names a document tree of a content provider.
    @JvmStatic
    fun validateTree(uri: Uri) {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT && !uri.authority.isNullOrBlank())
        // Throws IllegalArgumentException for a uri that is no tree.
        DocumentsContract.getTreeDocumentId(uri)
    }

    // The tree is kept with a write grant and its root is a folder that accepts new files.
    @JvmStatic
    fun isUsableTree(context: Context, tree: String): Boolean = runCatching {
        val uri = Uri.parse(tree)
        validateTree(uri)
        val resolver = context.contentResolver
        if (resolver.persistedUriPermissions.none { it.uri == uri && it.isWritePermission }) return@runCatching false
        val root = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS)
        resolver.query(root, columns, null, null, null)?.use { cursor ->
            cursor.moveToFirst() &&
                cursor.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR &&
                cursor.getInt(1) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0
        } ?: false
    }.getOrDefault(false)

    // Writes one box: a size placeholder and the four-letter type, then what body writes, and
    // patches the size once the body is done.
    @JvmStatic
    fun writeBox(sink: ByteSink, type: String, body: () -> Any?) {
        val at = sink.offset
        sink.writeInt(0)
        val code = type.toByteArray(Charsets.ISO_8859_1)
        if (code.size != 4) abort()
        sink.writeInt(((code[0].toInt() and 0xFF) shl 24) or ((code[1].toInt() and 0xFF) shl 16) or
            ((code[2].toInt() and 0xFF) shl 8) or (code[3].toInt() and 0xFF))
        body()
        val end = sink.offset
        val size = end - at
        if (size > 0xFFFFFFFFL) abort()
        sink.seek(at)
        sink.writeInt(size.toInt())
        sink.seek(end)
    }

    // Writes value as a 64-bit field when wide, else as a 32-bit one, which must hold it (signed,
    // as a media time of -1, or unsigned, as a duration).
    @JvmStatic
    fun writeLong(sink: ByteSink, value: Long, wide: Boolean) {
        if (wide) {
            sink.writeInt((value ushr 32).toInt())
        } else if (value < Int.MIN_VALUE.toLong() || value > 0xFFFFFFFFL) {
            abort()
        }
        sink.writeInt(value.toInt())
    }

    // The child boxes between body and end of a box of input, in file order. A size of 1 takes the
    // 64-bit size that follows the type, a size of 0 runs to end; a child that does not fit aborts.
    @JvmStatic
    fun listChildren(cancelCheck: () -> Any?, input: ByteSink, body: Long, end: Long): ArrayList<Box> {
        val children = ArrayList<Box>()
        var at = body
        while (at < end) {
            cancelCheck()
            if (end - at < 8L) abort()
            var size = input.readInt(at).toLong() and 0xFFFFFFFFL
            val code = input.readInt(at + 4)
            val type = String(byteArrayOf((code ushr 24).toByte(), (code ushr 16).toByte(), (code ushr 8).toByte(), code.toByte()), Charsets.ISO_8859_1)
            var header = 8L
            when (size) {
                1L -> {
                    if (end - at < 16L) abort()
                    size = (input.readInt(at + 8).toLong() shl 32) or (input.readInt(at + 12).toLong() and 0xFFFFFFFFL)
                    header = 16L
                }
                0L -> size = end - at
            }
            if (size < header || size > end - at) abort()
            children.add(Box(at, at + header, at + size, type))
            at += size
        }
        return children
    }

    // The version byte of a full box.
    @JvmStatic
    fun readVersion(input: ByteSink, box: Box): Int {
        if (box.end - box.body < 4L) abort()
        return input.readInt(box.body) ushr 24
    }

    // Copies box from input to output as it is, through buffer. When patchAt names an offset of
    // input inside the box, the field there is written as value instead (64-bit when wide).
    @JvmStatic
    fun copyBox(output: ByteSink, cancelCheck: () -> Any?, buffer: ByteArray, input: ByteSink, box: Box, patchAt: Long?, value: Long, wide: Boolean) {
        val width = if (wide) 8L else 4L
        if (patchAt != null && (patchAt < box.at || patchAt + width > box.end)) abort()
        var at = box.at
        while (at < box.end) {
            cancelCheck()
            if (patchAt != null && at == patchAt) {
                writeLong(output, value, wide)
                at += width
                continue
            }
            // A chunk stops at the patched field, so the field is always written on its own.
            val limit = if (patchAt != null && at < patchAt) patchAt else box.end
            val length = minOf(buffer.size.toLong(), limit - at).toInt()
            input.read(at, buffer, length)
            output.write(buffer, length)
            at += length
        }
    }

    /**
     * What the download service's network monitor keeps per network: its transports and whether
     * it is metered, validated and reaches the internet. Two snapshots are equal when none of
     * these changed.
     */
    fun snapshotOf(network: android.net.Network, caps: android.net.NetworkCapabilities): List<Any> = listOf(
        network.toString(),
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI),
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR),
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET),
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN),
        caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET),
        caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED),
    )

    /** The default network as the download service's connection guard reads it (DownloadServiceAction kind 2). */
    @JvmStatic
    fun drainQueue(service: com.garvenix.orgs.data.download.DownloadService): NetworkSnapshot = DownloadHelpers.networkState(service)

    /**
     * Rewrites, after the muxer is done, the track of input whose tkhd holds the muxer's track
     * index trackId (MediaMuxer numbers its tracks from 1 in the order they were added): its
     * composition offsets (ctts) are made from the real presentation times that samples replays,
     * its edit list starts it at start (µs on the export's timeline) and its durations end at end;
     * size is its sample count. See copyTrack for where the new movie box goes.
     */
    @JvmStatic
    fun copyTrackById(input: FileChannel, output: FileChannel, trackId: Int, start: Long, end: Long, size: Long, cancelCheck: () -> Unit, samples: ((Long) -> Unit) -> Unit) =
        copyTrack(input, output, false, start, end, size, cancelCheck, samples) { sink, trak ->
            val tkhd = child(cancelCheck, sink, trak, "tkhd")
            sink.readInt(tkhd.body + if (readVersion(sink, tkhd) == 0) 12L else 20L) == trackId + 1
        }

    /**
     * Rewrites the first track of input whose handler type is handler ('soun' for the audio
     * track): its sample durations (stts) are made from the real times that samples replays, and
     * its start (µs) is kept as one composition offset, as no edit list is written for it.
     */
    @JvmStatic
    fun copyTrackByHandler(input: FileChannel, output: FileChannel, handler: Long, start: Long, end: Long, size: Long, cancelCheck: () -> Unit, samples: ((Long) -> Unit) -> Unit) =
        copyTrack(input, output, true, start, end, size, cancelCheck, samples) { sink, trak ->
            val hdlr = child(cancelCheck, sink, child(cancelCheck, sink, trak, "mdia"), "hdlr")
            (sink.readInt(hdlr.body + 8L).toLong() and 0xFFFFFFFFL) == handler
        }

    private fun child(cancelCheck: () -> Unit, sink: ByteSink, parent: Box, type: String): Box =
        listChildren(cancelCheck, sink, parent.body, parent.end).firstOrNull { it.type == type } ?: abort()

    // A version 0 field of 32 bits at v0, or of 64 bits at v1.
    private fun readField(sink: ByteSink, box: Box, v0: Long, v1: Long): Long =
        if (readVersion(sink, box) == 0) sink.readInt(box.body + v0).toLong() and 0xFFFFFFFFL
        else (sink.readInt(box.body + v1).toLong() shl 32) or (sink.readInt(box.body + v1 + 4L).toLong() and 0xFFFFFFFFL)

    private fun scale(us: Long, timescale: Long): Long = (us * timescale + 500_000L) / 1_000_000L

    /**
     * The movie box of input is rebuilt through TrackListParser with the picked track rewritten.
     * An empty output first gets a copy of all of input (a copy to another file); an output that
     * already holds the file (the same file opened twice) is only added to. The new movie box is
     * appended at its end and the old one becomes a free box, so no sample moves and the chunk
     * offsets stay right.
     */
    private fun copyTrack(
        input: FileChannel, output: FileChannel, fragmented: Boolean, start: Long, end: Long, size: Long,
        cancelCheck: () -> Unit, samples: ((Long) -> Unit) -> Unit, pick: (ByteSink, Box) -> Boolean,
    ) {
        if (start < 0L || end <= start || size <= 0L) abort()
        val source = ByteSink(input)
        val moov = listChildren(cancelCheck, source, 0L, input.size()).lastOrNull { it.type == "moov" } ?: abort()
        val children = listChildren(cancelCheck, source, moov.body, moov.end)
        val mvhd = children.firstOrNull { it.type == "mvhd" } ?: abort()
        val trak = children.firstOrNull { it.type == "trak" && pick(source, it) } ?: abort()
        val mdia = child(cancelCheck, source, trak, "mdia")
        val mdhd = child(cancelCheck, source, mdia, "mdhd")
        val stbl = child(cancelCheck, source, child(cancelCheck, source, mdia, "minf"), "stbl")
        val stts = child(cancelCheck, source, stbl, "stts")
        val movieScale = readField(source, mvhd, 12L, 20L)
        val mediaScale = readField(source, mdhd, 12L, 20L)
        if (movieScale <= 0L || mediaScale <= 0L) abort()
        val movieEnd = scale(end, movieScale)
        // The replayed times are counted from the track's start.
        val table: (Any?) -> Any? = { callback ->
            @Suppress("UNCHECKED_CAST")
            val each = callback as (Any?) -> Any?
            samples { time -> each(time - start) }
        }
        if (output.size() == 0L) {
            var at = 0L
            while (at < input.size()) {
                cancelCheck()
                at += input.transferTo(at, input.size() - at, output)
            }
        }
        output.position(output.size())
        val sink = ByteSink(output)
        val mvhdVersion = readVersion(source, mvhd)
        writeBox(sink, "moov", TrackListParser(
            moov, trak, mvhd, mvhd.body + if (mvhdVersion == 0) 16L else 24L, readField(source, mvhd, 16L, 24L), movieEnd,
            mvhdVersion, cancelCheck, source, fragmented, sink, ByteArray(64 * 1024),
            scale(start, movieScale), 0L, mdia, readVersion(source, mdhd), scale(end - start, mediaScale), stbl,
            if (fragmented) scale(start, mediaScale) else 0L, table, size, scale(end - start, mediaScale),
            0L, end - start, mediaScale, readLongAt(stts.end, stts.body + 4L, source), stts, stts.end,
        ))
        sink.seek(moov.at + 4L)
        sink.writeInt(0x66726565) // 'free'
        output.force(false)
    }

    /**
     * Demuxes one period: its parts read as one stream (AES-128 parts decrypted) through the
     * extractor of its container (container as DownloadUtils.detectVideoMime names it: MPEG-TS,
     * ADTS AAC or fragmented MP4). Each audio (1) or video (2) track goes to a
     * SampleDownloadOutput keyed by its type, whose first format passes MimeTypeValidator to
     * onFormat and whose samples go to onSample; other tracks are dropped.
     */
    @JvmStatic
    fun demuxSamples(
        parts: List<EncryptedPart>, container: String, cancelCheck: () -> Unit,
        onFormat: (Int, Format) -> Unit, onSample: (Int, Long, Int, ByteArray, Int) -> Unit,
    ) {
        val extractor: Extractor = when (container) {
            "audio/aac" -> AdtsExtractor()
            "video/mp4" -> FragmentedMp4Extractor()
            "video/mp2t" -> TsExtractor()
            else -> throw IOException("download_gallery_codec_unsupported")
        }
        SegmentedInputStream(parts, cancelCheck).use { stream ->
            val input = DefaultExtractorInput({ buffer, offset, length ->
                stream.read(buffer, offset, length).let { if (it < 0) C.RESULT_END_OF_INPUT else it }
            }, 0L, C.LENGTH_UNSET.toLong())
            val outputs = HashMap<Int, TrackOutput>()
            extractor.init(object : ExtractorOutput {
                override fun track(id: Int, type: Int): TrackOutput =
                    if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_VIDEO) DiscardingTrackOutput()
                    else outputs.getOrPut(id) { SampleDownloadOutput(type, cancelCheck, MimeTypeValidator(onFormat, type), onSample) }

                override fun endTracks() {}

                override fun seekMap(seekMap: SeekMap) {}
            })
            val position = PositionHolder()
            while (true) {
                cancelCheck()
                when (extractor.read(input, position)) {
                    Extractor.RESULT_END_OF_INPUT -> break
                    Extractor.RESULT_SEEK -> throw IOException("download_gallery_invalid_sample")
                }
            }
        }
        extractor.release()
    }
}
