/*
 * Downloads an HTTP or HTTPS URL into a file through HttpURLConnection, following redirects by
 * hand and resuming a partial file when the saved State still matches. The injected
 * callbacks carry all outside effects. connectionFactory opens each hop, pauseCheck and
 * cancelCheck are polled around every blocking step through checkCancelled, progressListener gets
 * the mutated state, saveListener gets each written chunk size, and connectionReleaser frees every
 * connection. The same State object is read to decide on a resume and then rewritten
 * before any bytes are written, so the next call sees what this one negotiated.
 */
package app.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

class HttpDownloader(
    val connectionFactory: (String, Boolean) -> Any?,
    val pauseCheck: () -> Unit,
    val cancelCheck: () -> Boolean,
    val progressListener: (State) -> Any?,
    val saveListener: (Long) -> Unit,
    val connectionConfigurer: (HttpURLConnection) -> Any?,
    val connectionReleaser: (HttpURLConnection) -> Any?
) {

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(urlString: String, title: String, output: File, state: State) {
        // The title and the requested URL are hashed together, so a changed title or URL makes a
        // saved state unusable for resuming.
        val identity = DownloadUtils.sha256Hex("$title|$urlString")
        val existing = output.takeIf { it.isFile }
        val existingSize = existing?.length() ?: 0L
        // Resuming needs a non-empty file on disk, a matching identity and a validator that passes
        // isQuotedValue, because that validator is sent as If-Range.
        val canResume = existingSize > 0L && state.identity == identity && DownloadUtils.isQuotedValue(state.validator)
        var target = validateUrl(urlString)
        var redirects = 0
        var sameOrigin = true
        var connection: HttpURLConnection? = null
        try {
            while (true) {
                pauseCheck()
                if (cancelCheck()) throw IOException("download_cancelled")
                // After any cross-origin hop, sameOrigin stays false, so the factory is told about
                // it for every later request.
                val current = connectionFactory(target.toString(), sameOrigin) as HttpURLConnection
                connection = current
                // Automatic redirects are turned off so every hop passes through validateUrl and
                // the HTTPS-downgrade check below.
                current.instanceFollowRedirects = false
                if (canResume) {
                    current.setRequestProperty("Range", "bytes=$existingSize-")
                    current.setRequestProperty("If-Range", state.validator)
                }
                checkCancelled(current)
                val responseCode = current.responseCode
                checkCancelled(current)
                if (responseCode in setOf(301, 302, 303, 307, 308)) {
                    // The counter rises once per followed hop, so five redirects are followed and
                    // a sixth redirect response fails.
                    if (redirects == 5) throw IOException("download_redirect_failed")
                    val location = current.getHeaderField("Location") ?: throw IOException("download_redirect_failed")
                    // Location is resolved against the current target, so relative locations such
                    // as "/file.mp4" work.
                    val next = validateUrl(URL(target, location).toString())
                    if (target.protocol == "https" && next.protocol != "https") throw IOException("download_redirect_failed")
                    // Once a redirect leaves the origin, later requests stay marked as cross-origin
                    if (!ChannelCopier.isSameOrigin(target, next)) sameOrigin = false
                    connectionReleaser(current)
                    // The connection is nulled after release so the finally block does not release
                    // it a second time.
                    connection = null
                    target = next
                    redirects++
                    continue
                }
                if (responseCode == 416) {
                    // The validator is cleared and reported so the next attempt fails canResume
                    // and starts from zero.
                    state.validator = ""
                    progressListener(state)
                    throw IOException("download_restart_required")
                }
                if (responseCode != 200 && responseCode != 206) throw IOException("download_http_$responseCode")

                // The hash of the URL after redirects is stored as state.location and must match
                // again before a later resume is accepted.
                val finalIdentity = DownloadUtils.sha256Hex(current.url.toString())
                var validator = current.getHeaderField("ETag") ?: ""
                // An unquoted or missing ETag becomes empty, which stops any future resume of this
                // file.
                if (!DownloadUtils.isQuotedValue(validator)) validator = ""
                val range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(current.getHeaderField("Content-Range") ?: "")
                var total = current.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                val resumed = responseCode == 206 && canResume
                if (responseCode == 206) {
                    val start = (if (range.matches()) range.group(1) else null)?.toLongOrNull()
                    val end = (if (range.matches()) range.group(2) else null)?.toLongOrNull()
                    val totalValue = (if (range.matches()) range.group(3) else null)?.toLongOrNull()
                    // The range must start at the existing size when resuming, or at 0 otherwise.
                    // For example, with 1000 bytes on disk, "bytes 1000-4999/5000" plus
                    // Content-Length 4000 passes, while Content-Length 3999 fails.
                    val valid = start == (if (resumed) existingSize else 0L) && start != null && end != null && totalValue != null && end >= start && end < totalValue && (total < 0L || total == end - start + 1L)
                    if (!valid) throw IOException("download_invalid_range")
                    // A different ETag, final URL or total means the partial file belongs to other
                    // content, so the download must restart.
                    if (resumed && (validator != state.validator || state.location != finalIdentity || state.total > 0L && state.total != totalValue)) {
                        state.validator = ""
                        progressListener(state)
                        throw IOException("download_restart_required")
                    }
                }
                val contentType = (current.contentType ?: "").lowercase()
                if (contentType.contains("html") || contentType.contains("json")) throw IOException("download_not_media")
                checkCancelled(current)
                current.inputStream.use { input ->
                    checkCancelled(current)
                    // A fresh download reads up to 512 bytes, stopping early at end of stream, and
                    // sniffs them for a video type. A resumed download skips this because it
                    // appends after bytes already on disk.
                    val prefix = if (resumed) ByteArray(0) else {
                        val buffer = ByteArray(512)
                        var count = 0
                        while (count < buffer.size) {
                            checkCancelled(current)
                            val read = input.read(buffer, count, buffer.size - count)
                            checkCancelled(current)
                            if (read < 0) break
                            if (read > 0) count += read
                        }
                        val bytes = buffer.copyOf(count)
                        if (DownloadUtils.detectVideoMime(bytes, false) == null) throw IOException("download_not_media")
                        bytes
                    }
                    val previous = File(output.path + ".previous.partial")
                    checkCancelled(current)
                    // One earlier copy is kept as ".previous.partial". If that copy already
                    // exists, the current file is deleted instead of renamed.
                    if (!resumed && existingSize > 0L) {
                        if (!previous.exists()) {
                            if (!output.renameTo(previous)) throw IOException("download_restart_storage_failed")
                        } else if (!output.delete()) throw IOException("download_restart_storage_failed")
                        state.restarted = true
                    }
                    state.identity = identity
                    state.location = finalIdentity
                    state.validator = validator
                    // For 206, the total comes from Content-Range, because Content-Length covers
                    // only the slice being sent.
                    if (responseCode == 206) total = range.group(3).toLong()
                    state.total = total
                    state.done = if (resumed) existingSize else 0L
                    progressListener(state)
                    output.parentFile?.takeIf { !it.exists() }?.let { if (!it.mkdirs()) throw IOException("download_storage_unavailable") }
                    // Append mode is used only when resuming, otherwise the file is truncated.
                    FileOutputStream(output, resumed).use { fileOut ->
                        fun write(array: ByteArray, count: Int) {
                            // Zero-length writes are skipped, so the empty prefix of a resumed
                            // download sends no progress or save events.
                            if (count <= 0) return
                            checkCancelled(current)
                            fileOut.write(array, 0, count)
                            state.done += count.toLong()
                            progressListener(state)
                            saveListener(count.toLong())
                        }
                        write(prefix, prefix.size)
                        val array = ByteArray(131072)
                        while (true) {
                            checkCancelled(current)
                            val read = input.read(array)
                            checkCancelled(current)
                            if (read < 0) break
                            write(array, read)
                        }
                        checkCancelled(current)
                        // Data is synced to storage before the completeness check declares
                        // success.
                        fileOut.getFD().sync()
                    }
                    // Fails if nothing was written, or if the total is known and the byte count
                    // differs. A total of -1 accepts any positive count.
                    if (state.done <= 0L || state.total >= 0L && state.done != state.total) throw IOException("download_incomplete_media")
                }
                return
            }
        } finally {
            // Releases whichever connection is still open, on success or on an exception.
            connection?.let { connectionReleaser(it) }
        }
    }

    @Throws(IOException::class)
    fun checkCancelled(connection: HttpURLConnection) {
        pauseCheck()
        if (cancelCheck()) throw IOException("download_cancelled")
        connectionConfigurer(connection)
    }

    companion object {
        @Throws(IOException::class)
        fun validateUrl(src: String): URL {
            // Rejects empty URLs, URLs longer than 16384 characters, and any space, control
            // character or DEL.
            if (src.length !in 1..16384 || src.any { it.code <= 32 || it.code == 127 }) throw IOException("download_invalid_url")
            val url = URL(src)
            // Only http and https with a non-blank host and no user info are accepted.
            if (!arrayOf("https", "http").contains(url.protocol) || url.host.isBlank() || url.userInfo != null) throw IOException("download_invalid_url")
            return url
        }
    }
}
