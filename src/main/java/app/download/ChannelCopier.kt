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

    // --- track ---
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
}
