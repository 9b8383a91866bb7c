/*
 * Probes a chosen download and its alternatives to find one source whose first bytes really are
 * media, without downloading the whole file. selectSource checks the choice, then tries each
 * distinct candidate in turn. Progressive sources get a 512-byte ranged fetch whose bytes are
 * sniffed. HLS sources go through downloadPlaylist, which walks master, variant and audio
 * playlists and sniffs the first segment, decrypting AES-128 when needed. Every network read goes
 * through fetchRange, which follows redirects by hand, filters headers and caps the body size, and
 * all of it shares one instance's cancel flag and deadline.
 */
package app.download

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class MediaDownloader() {
    /**
     * Once true, every later checkCancelled call throws InterruptedException, so the probe stops
     * at its next step.
     */
    val cancelled = AtomicBoolean(false)
    /**
     * Holds the connection fetchRange is using at the moment, or null between requests.
     */
    val activeConnection = AtomicReference<DownloadConnection?>()
    /**
     * Fixed when the instance is created, so all probes on one instance share one 25-second
     * budget, and a later reuse of the instance has less or no time left.
     */
    val deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(25L)

    /**
     * Rejects the selection unless every alternative matches the primary in trimmed,
     * case-insensitive quality, delivery kind and audio variant, then returns the first candidate
     * that probes as real media.
     */
    fun selectSource(selection: DownloadSelection): TrackSegment {
        val primary = selection.primary
        val quality = primary.quality
        // With at most 12 alternatives the candidate list below never exceeds 13 entries.
        if (quality.length > 100) throw PlaybackException("download_choice_mismatch")
        if (primary.audioVariant.length > 160) throw PlaybackException("download_choice_mismatch")
        if (selection.alternatives.size > 12) throw PlaybackException("download_choice_mismatch")
        if (primary.deliveryKind !in setOf("progressive", "hls")) throw PlaybackException("download_choice_mismatch")
        val choiceSafe = selection.alternatives.all {
            quality.trim().equals(it.quality.trim(), ignoreCase = true) &&
                primary.deliveryKind == it.deliveryKind &&
                primary.audioVariant == it.audioVariant
        }
        if (!choiceSafe) throw PlaybackException("download_choice_mismatch")
        // Probing runs only when the quality names a line count such as "720p" or "1080i" (three
        // or four digits then p or i), or when there are no alternatives; quality "HD" with one
        // alternative ends in download_choice_mismatch.
        if (Regex("""[0-9]{3,4}[pi]""", RegexOption.IGNORE_CASE).containsMatchIn(quality) ||
            selection.alternatives.isEmpty()
        ) {
            // Headers are copied into fresh maps, and duplicates by mediaUrl are dropped keeping
            // the first, so the primary is always tried first.
            val candidates = (listOf(primary) + selection.alternatives)
                .map { it.copy(headers = LinkedHashMap(it.headers)) }
                .distinctBy { it.mediaUrl }
                .take(13)
            var failure = "download_source_unavailable"
            for (candidate in candidates) {
                // A timeout recorded as one candidate's failure is thrown again from this check at
                // the start of the next candidate, ending the loop.
                checkCancelled()
                try {
                    validateUrl(candidate.sourcePage)
                    // HLS candidates are proven by walking their playlists, progressive ones by
                    // sniffing the first 512 bytes, where HTML or JSON content types are refused
                    // even if the bytes look like media.
                    if (candidate.deliveryKind == "hls") downloadPlaylist(candidate, candidate.mediaUrl, 0, false)
                    else {
                        val head = fetchRange(candidate, candidate.mediaUrl, 512, 0)
                        if (head.mime.contains("html") || head.mime.contains("json") || DownloadUtils.detectVideoMime(head.bytes, false) == null) {
                            throw PlaybackException("download_not_media")
                        }
                    }
                    // The winning candidate is returned with the remaining candidates and the time
                    // the probe succeeded.
                    return TrackSegment(candidate, candidates.filter { it != candidate }, System.nanoTime())
                } catch (error: PlaybackException) {
                    failure = error.reason
                } catch (error: InterruptedException) {
                    throw error
                } catch (_: Exception) {
                    failure = "download_source_unavailable"
                }
            }
            // Only the reason from the last failed candidate is reported.
            throw PlaybackException(failure)
        }
        throw PlaybackException("download_choice_mismatch")
    }

    /**
     * Fetches at most maxBytes starting at offset, following redirects manually so each hop is
     * checked; returns the final URL, the lowercased content type and the bytes read.
     */
    fun fetchRange(candidate: DownloadCandidate, value: String, maxBytes: Int, offset: Long): FetchResponse {
        var current = validateUrl(value)
        var safeHeaders = true
        repeat(6) {
            checkCancelled()
            val connection = Connections.open(current)
            activeConnection.set(connection)
            try {
                // Each attempt gets the time left before the deadline, clamped to 1–8000 ms: 3.5 s
                // left gives 3500, 20 s left gives 8000, and a passed deadline gives 1.
                val timeout = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()).coerceIn(1L, 8_000L).toInt()
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) SampleViewer/1")
                connection.setRequestProperty("Accept-Encoding", "identity")
                // The range is inclusive, so offset 0 and maxBytes 512 ask for bytes=0-511.
                connection.setRequestProperty("Range", "bytes=$offset-${offset + maxBytes - 1}")
                // Only a fixed set of headers is forwarded, and only values of at most 8192
                // characters without CR or LF, so a value cannot add header lines; cookies are
                // dropped once safeHeaders is false.
                candidate.headers.forEach { (key, header) ->
                    if (key.lowercase() in setOf("user-agent", "referer", "origin", "accept", "accept-language", "cookie") &&
                        (safeHeaders || !key.equals("cookie", true)) &&
                        header.length <= 8192 && !header.contains('\r') && !header.contains('\n')) {
                        connection.setRequestProperty(key, header)
                    }
                }
                val status = connection.responseCode
                if (status in setOf(301, 302, 303, 307, 308)) {
                    // The sixth attempt may not redirect again, so a chain of more than five
                    // redirects fails here.
                    if (it == 5) throw PlaybackException("download_redirect_failed")
                    val location = connection.getHeaderField("Location") ?: throw PlaybackException("download_redirect_failed")
                    // A relative Location is resolved against the current URL and must pass the
                    // same URL checks.
                    val next = validateUrl(URL(current, location).toString())
                    if (current.protocol == "https" && next.protocol != "https") throw PlaybackException("download_redirect_failed")
                    // Cookies stop being sent once a redirect leaves the original origin
                    if (!(current.host == next.host && current.port == next.port && current.protocol == next.protocol)) {
                        safeHeaders = false
                    }
                    current = next
                    // return@repeat only ends this attempt; the next iteration opens the redirect
                    // target.
                    return@repeat
                }
                if (status != 200 && status != 206) throw PlaybackException("download_source_unavailable")
                // A non-zero offset demands 206, because a 200 would carry the file from byte 0.
                if (offset > 0 && status != 206) throw PlaybackException("download_invalid_range")
                if (status == 206) {
                    val contentRange = connection.getHeaderField("Content-Range").orEmpty()
                    // The start of Content-Range must equal the requested offset: for offset 2048,
                    // "bytes 2048-2559/90000" passes and "bytes 0-511/90000" fails.
                    val match = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""").matchEntire(contentRange)
                    if (match == null || match.groupValues[1].toLongOrNull() != offset) throw PlaybackException("download_invalid_range")
                }
                val bytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    while (output.size() < maxBytes) {
                        checkCancelled()
                        // Each read asks for no more than the space left, so the result never
                        // exceeds maxBytes even if the server ignores Range.
                        val read = input.read(chunk, 0, minOf(chunk.size, maxBytes - output.size()))
                        if (read < 0) break
                        if (read > 0) output.write(chunk, 0, read)
                    }
                    output.toByteArray()
                }
                if (bytes.isEmpty()) throw PlaybackException("download_empty_media")
                return FetchResponse(connection.url.toString(), (connection.contentType ?: "").lowercase(), bytes)
            } finally {
                // compareAndSet leaves the field alone if another connection has already replaced
                // this one.
                activeConnection.compareAndSet(connection, null)
                connection.disconnect()
            }
        }
        throw PlaybackException("download_redirect_failed")
    }

    /**
     * A master playlist recurses into the chosen variant and its audio rendition, while a media
     * playlist is checked for VOD-only features and its first segment sniffed; depth above 3 is
     * refused.
     */
    fun downloadPlaylist(candidate: DownloadCandidate, source: String, depth: Int, audioPlaylist: Boolean) {
        if (depth > 3) throw PlaybackException("download_hls_unsupported")
        val response = fetchRange(candidate, source, 524288, 0)
        val text = String(response.bytes, Charsets.UTF_8).trim('\uFEFF', ' ', '\n', '\r')
        // A playlist that fills the whole 524288-byte read may be cut short, so it is refused like
        // a non-playlist.
        if (text.startsWith("#EXTM3U") && response.bytes.size < 524288) {
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) {
                // Each variant is (vertical resolution, attributes, absolute playlist URL)
                val variants = lines.indices
                    .filter { lines[it].startsWith("#EXT-X-STREAM-INF:") }
                    .mapNotNull { index ->
                        val attributes = parseAttributes(lines[index])
                        // The variant's URI is the next line that is not a tag; a STREAM-INF with
                        // none is skipped.
                        val uri = lines.drop(index + 1).firstOrNull { !it.startsWith("#") } ?: return@mapNotNull null
                        // RESOLUTION "1280x720" gives 720; a missing or unparsable value gives 0.
                        Triple(
                            attributes["RESOLUTION"]?.substringAfter('x')?.toIntOrNull() ?: 0,
                            attributes,
                            resolveUrl(response.url, uri)
                        )
                    }
                val parsed = try {
                    BoxWriter.parseVariant(text, response.url, candidate.quality, candidate.audioVariant)
                } catch (error: IOException) {
                    throw PlaybackException(error.message ?: "download_quality_unavailable")
                }
                // The variant is found by exact match of parsed.quality against the resolved
                // variant URLs.
                val selected = variants.firstOrNull { it.third == parsed.quality } ?: throw PlaybackException("download_quality_unavailable")
                downloadPlaylist(candidate, selected.third, depth + 1, false)
                val audioGroup = selected.second["AUDIO"]
                if (audioGroup != null) {
                    // Audio renditions come from EXT-X-MEDIA tags of TYPE AUDIO in the group named
                    // by the variant's AUDIO attribute.
                    val audioTracks = lines
                        .filter { it.startsWith("#EXT-X-MEDIA:") }
                        .map { parseAttributes(it) }
                        .filter { it["TYPE"] == "AUDIO" && it["GROUP-ID"] == audioGroup }
                    if (audioTracks.isEmpty()) throw PlaybackException("download_audio_unavailable")
                    val track = try {
                        AudioTrackSelector.selectTrack(candidate.audioVariant, ArrayList(audioTracks))
                    } catch (_: Exception) {
                        throw PlaybackException("download_audio_unavailable")
                    }
                    // No selected rendition, or one without a URI, means no separate audio
                    // playlist is probed.
                    track?.get("URI")?.let { downloadPlaylist(candidate, resolveUrl(response.url, it), depth + 1, true) }
                }
                return
            }
            // Without EXT-X-ENDLIST the playlist may still grow, so live streams are refused.
            if (!lines.contains("#EXT-X-ENDLIST")) throw PlaybackException("download_hls_live_unsupported")
            if (lines.any { it.startsWith("#EXT-X-SESSION-KEY") || it.startsWith("#EXT-X-PART") || it.startsWith("#EXT-X-DEFINE") }) {
                throw PlaybackException("download_hls_unsupported")
            }
            // Tags before the first URI line apply to the first segment; later tags are not read.
            val firstSegment = lines.indexOfFirst { !it.startsWith("#") }
            if (firstSegment < 0) throw PlaybackException("download_empty_media")
            val headerLines = lines.take(firstSegment)
            val key = headerLines.lastOrNull { it.startsWith("#EXT-X-KEY:") }?.let { parseAttributes(it) }
            // Only no encryption, or AES-128 with an absent or identity key format, is accepted;
            // anything else counts as protected.
            if (key != null && !(key["METHOD"] in setOf("NONE", "AES-128") && key["KEYFORMAT"] in setOf(null, "identity"))) {
                throw PlaybackException("download_hls_protected")
            }
            val map = headerLines.lastOrNull { it.startsWith("#EXT-X-MAP:") }?.let { parseAttributes(it) }
            // With an EXT-X-MAP the init section is probed, without one the first segment itself;
            // a MAP without URI is refused.
            val initUri = map?.get("URI") ?: if (map == null) lines[firstSegment] else throw PlaybackException("download_hls_unsupported")
            val initRange = if (map == null) {
                headerLines.lastOrNull { it.startsWith("#EXT-X-BYTERANGE:") }?.substringAfter(':')
            } else {
                map["BYTERANGE"]
            }
            // BYTERANGE is length@offset: "1000@2048" starts at 2048, and "1000" without '@'
            // starts at 0.
            val initStart = initRange?.substringAfter('@', "0")?.toLongOrNull() ?: 0L
            val first = fetchRange(candidate, resolveUrl(response.url, initUri), 512, initStart).bytes
            if (map == null && key != null && key["METHOD"] == "AES-128") {
                // Reading up to 17 bytes lets a key longer than 16 bytes be detected and rejected.
                val keyBytes = fetchRange(candidate, resolveUrl(response.url, key["URI"] ?: throw PlaybackException("download_hls_protected")), 17, 0).bytes
                if (keyBytes.size != 16) throw PlaybackException("download_hls_protected")
                val iv = ByteArray(16)
                key["IV"]?.removePrefix("0x")?.let { value ->
                    if (!Regex("[a-fA-F0-9]{32}").matches(value)) throw PlaybackException("download_hls_protected")
                    // Each pair of hex digits becomes one byte, so 32 digits fill the 16-byte IV.
                    repeat(16) { index -> iv[index] = value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
                } ?: run {
                    // Without an explicit IV the media sequence number fills the low eight bytes
                    var number = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }?.substringAfter(':').orEmpty().toLongOrNull() ?: 0L
                    // Sequence 258 (0x0102) gives iv[14] = 0x01 and iv[15] = 0x02, all other bytes
                    // zero.
                    for (index in 15 downTo 8) { iv[index] = (number and 0xff).toByte(); number = number ushr 8 }
                }
                if (first.size < 16) throw PlaybackException("download_not_media")
                // NoPadding needs whole blocks, so the length is rounded down to a multiple of 16:
                // 100 bytes decrypt as 96.
                val decrypted = Cipher.getInstance("AES/CBC/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
                }.doFinal(first, 0, first.size / 16 * 16)
                if (DownloadUtils.detectVideoMime(decrypted, audioPlaylist) == null) throw PlaybackException("download_not_media")
            } else if (DownloadUtils.detectVideoMime(first, audioPlaylist) == null) throw PlaybackException("download_not_media")
            return
        }
        throw PlaybackException("download_hls_unsupported")
    }

    /**
     * Cancellation and thread interrupts raise InterruptedException, which selectSource passes on;
     * passing the deadline raises a PlaybackException instead.
     */
    fun checkCancelled() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw InterruptedException()
        if (System.nanoTime() > deadlineNanos) throw PlaybackException("download_check_timeout")
    }

    companion object {
        /**
         * Parses KEY=value pairs after the first colon, where quoted values may hold commas:
         * CODECS="avc1,mp4a",RESOLUTION=640x360 maps CODECS to avc1,mp4a and RESOLUTION to
         * 640x360; a repeated key keeps its last value.
         */
        @JvmStatic
        fun parseAttributes(line: String): LinkedHashMap<String, String> {
            val attributes = LinkedHashMap<String, String>()
            for (match in Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))) {
                attributes[match.groupValues[1]] = match.groupValues[2].trim('"')
            }
            return attributes
        }

        /**
         * An absolute relative replaces the base entirely, and the result gets the same URL
         * checks.
         */
        @JvmStatic
        fun resolveUrl(base: String, relative: String): String {
            val resolved = URL(URL(base), relative).toString()
            return validateUrl(resolved).toString()
        }

        @JvmStatic
        fun validateUrl(value: String): URL {
            // Accepts only http(s) URLs without control characters, blank hosts or credentials
            if (value.length in 1..16384 && value.none { it <= ' ' || it == '\u007f' }) {
                // URL throws MalformedURLException for unknown schemes; selectSource counts that
                // as an unavailable source.
                val url = URL(value)
                if (url.protocol in setOf("http", "https") && !url.host.isBlank() && url.userInfo == null) {
                    return url
                }
                throw PlaybackException("download_invalid_url")
            }
            throw PlaybackException("download_invalid_url")
        }
    }
}
