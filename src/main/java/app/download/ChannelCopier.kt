/*
 * Shared helpers of the download code: size labels, HLS detection, origin comparison, which errors
 * end a download at once, the check that a finished file holds media rather than a page, and the
 * run-length entries of the sample tables that SizedBlock and EncodeBlock write.
 * Written from its callers (DownloadService, DownloadItem, HttpDownloader, the downloads list and
 * the player).
 */
package app.download

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.jvm.internal.Ref

object ChannelCopier {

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
}
