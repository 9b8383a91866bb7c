/*
 * Reads an HLS playlist tree for DownloadService.downloadHlsStream. fetchPlaylist follows a master
 * playlist to the variant that matches the chosen quality (and the chosen audio rendition), and
 * turns each media playlist into local playlists plus the assets to fetch: segments, init maps and
 * AES-128 keys, each under a local file name, byte ranges kept. The service then stores every
 * asset and writes the playlists; the connection, wait, cancel and progress work is handed in by
 * the service, as for HttpDownloader. Written from the service's calls.
 */
package app.download

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Collects what fetchPlaylist finds: assets in first-seen order, and playlists in the order they
 * finish, so a master's playlist is added after those of its variant and rendition. baseUrl must
 * be set before the first fetch, because openAsset compares every URL with it.
 */
internal class HlsDownloader(
    val connectionFactory: (String, Boolean) -> Any?,
    val assetListener: () -> Any?,
    val cancelCheck: () -> Boolean,
    val pauseCheck: () -> Unit,
    val progressListener: (Int, Int, Long) -> Unit,
    val connectionConfigurer: (HttpURLConnection) -> Any?,
    val connectionReleaser: (HttpURLConnection) -> Any?
) {
    var onBytes: ((Long) -> Unit)? = null
    /**
     * The rendition NAME or LANGUAGE to prefer; when empty, the DEFAULT=YES rendition is taken,
     * else the first in the group.
     */
    var audio = ""
    lateinit var baseUrl: URL
    // Keyed by URL and byte range, so a segment named twice is stored once.
    val assets = LinkedHashMap<String, Asset>()
    /**
     * Each entry pairs a local file name with its rewritten playlist text.
     */
    val playlists = ArrayList<Playlist>()

    fun isCancelled(): Boolean = cancelCheck()

    fun waitForNetwork() = pauseCheck()

    fun onProgress(done: Int, total: Int, bytes: Long) = progressListener(done, total, bytes)

    fun onAssetDone() {
        assetListener()
    }

    /**
     * Cancellation is checked before the configurer runs, so a cancelled download fails with
     * "download_cancelled" and the connection is not configured.
     */
    fun checkConnection(connection: HttpURLConnection) {
        if (isCancelled()) throw IOException("download_cancelled")
        connectionConfigurer(connection)
    }

    fun closeConnection(connection: HttpURLConnection) {
        connectionReleaser(connection)
    }

    fun openAsset(url: String, configure: (Any?) -> Any?): HttpURLConnection {
        // The second factory argument tells whether the URL shares baseUrl's origin. The cast
        // fails with ClassCastException if the factory returns anything but an HttpURLConnection.
        val connection = connectionFactory(url, ChannelCopier.isSameOrigin(baseUrl, URL(url))) as HttpURLConnection
        configure(connection)
        return connection
    }

    fun fetchText(url: String): String {
        val connection = openAsset(url) { null }
        try {
            checkConnection(connection)
            // responseCode blocks on the network, so cancellation is checked on both sides of it.
            // Any status but 200 fails with the status in the message, including redirects.
            val status = connection.responseCode
            checkConnection(connection)
            if (status != 200) throw IOException("download_http_$status")
            return connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } finally {
            closeConnection(connection)
        }
    }

    // depth counts master hops; a master pointing at another master twice over is refused.
    fun fetchPlaylist(depth: Int, url: String, name: String, quality: String) {
        // Each master hop adds one to depth. A top master at 0 may lead to a master at 1 and then
        // 2; a further hop, at depth 3, is refused.
        if (depth > 2) throw IOException("download_hls_incomplete")
        val body = fetchText(url)
        if (!body.trimStart().startsWith("#EXTM3U")) throw IOException("download_not_media")
        val lines = body.lines().map { it.trim() }
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            fetchMaster(depth, url, name, quality, lines)
        } else {
            fetchMedia(url, name, lines)
        }
    }

    private fun fetchMaster(depth: Int, url: String, name: String, quality: String, lines: List<String>) {
        val variants = ArrayList<Pair<Map<String, String>, String>>()
        for (i in lines.indices) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                // The variant's URI is the first non-blank, non-tag line after its tag. A tag with
                // no such line is skipped.
                val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: continue
                variants.add(attributes(lines[i].substringAfter(':')) to uri)
            }
        }
        if (variants.isEmpty()) throw IOException("download_hls_incomplete")
        // The variant whose height matches the quality label (720 for "720p"), else the widest band.
        val height = Regex("([0-9]{3,4})[pi]", RegexOption.IGNORE_CASE).find(quality)?.groupValues?.get(1)
        // The height is the part of RESOLUTION after 'x', so "1280x720" matches "720p". A variant
        // without BANDWIDTH counts as 0, and the !! holds because variants is not empty.
        val variant = variants.firstOrNull { height != null && it.first["RESOLUTION"]?.substringAfter('x') == height }
            ?: variants.maxByOrNull { it.first["BANDWIDTH"]?.toLongOrNull() ?: 0L }!!
        val out = StringBuilder("#EXTM3U\n")
        val group = variant.first["AUDIO"]
        // Only AUDIO renditions in the chosen variant's group that have a URI are kept. When the
        // variant has no AUDIO attribute, only renditions without a GROUP-ID match.
        val renditions = lines.filter { it.startsWith("#EXT-X-MEDIA:") }
            .map { attributes(it.substringAfter(':')) }
            .filter { it["TYPE"] == "AUDIO" && it["GROUP-ID"] == group && it["URI"] != null }
        val rendition = renditions.firstOrNull { audio.isNotEmpty() && (it["NAME"] == audio || it["LANGUAGE"] == audio) }
            ?: renditions.firstOrNull { it["DEFAULT"] == "YES" } ?: renditions.firstOrNull()
        val stem = name.removeSuffix(".m3u8")
        if (rendition != null) {
            // A name of "index.m3u8" at depth 0 gives "index_a0.m3u8" here and "index_v0.m3u8" for
            // the variant. Relative URIs resolve against the master's own URL.
            val audioName = "${stem}_a$depth.m3u8"
            fetchPlaylist(depth + 1, URL(URL(url), rendition["URI"]).toString(), audioName, quality)
            // The local master keeps one rendition, renames its group to "aud" and marks it
            // DEFAULT=YES.
            out.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"")
                .append(rendition["NAME"] ?: "audio").append("\",DEFAULT=YES,URI=\"").append(audioName).append("\"\n")
        }
        val variantName = "${stem}_v$depth.m3u8"
        fetchPlaylist(depth + 1, URL(URL(url), variant.second).toString(), variantName, quality)
        // A missing BANDWIDTH is written as 1, so the tag still carries one.
        out.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant.first["BANDWIDTH"] ?: "1")
        variant.first["RESOLUTION"]?.let { out.append(",RESOLUTION=").append(it) }
        variant.first["CODECS"]?.let { out.append(",CODECS=\"").append(it).append('"') }
        if (rendition != null) out.append(",AUDIO=\"aud\"")
        out.append('\n').append(variantName).append('\n')
        playlists.add(Playlist(name, out.toString()))
    }

    private fun fetchMedia(url: String, name: String, lines: List<String>) {
        val base = URL(url)
        val stem = name.removeSuffix(".m3u8")
        val out = StringBuilder()
        // The length and optional offset of the last BYTERANGE tag, used up by the next URI line.
        var pendingRange: Pair<Long, Long?>? = null
        // An open byte range goes on from where the last range of the same URL ended.
        val rangeEnds = HashMap<String, Long>()
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    val spec = line.substringAfter(':')
                    // The local segment holds only its range, so the tag is not written locally.
                    pendingRange = spec.substringBefore('@').toLong() to spec.substringAfter('@', "").toLongOrNull()
                }
                line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-MAP:") -> {
                    val attrs = attributes(line.substringAfter(':'))
                    val uri = attrs["URI"]
                    // Tags without a URI, and keys with METHOD=NONE, are copied unchanged.
                    if (uri == null || attrs["METHOD"] == "NONE") {
                        out.append(line).append('\n')
                        continue
                    }
                    val isKey = line.startsWith("#EXT-X-KEY:")
                    if (isKey && attrs["METHOD"] != "AES-128") throw IOException("download_protected_media")
                    var range: Pair<Long, Long>? = null
                    // The pair is stored as offset then length: "720@0" gives 0 to 720, and "720"
                    // gives 0 to 720.
                    attrs["BYTERANGE"]?.let { range = it.substringAfter('@', "0").toLong() to it.substringBefore('@').toLong() }
                    val asset = addAsset(URL(base, uri).toString(), range, isKey, stem, if (isKey) ".key" else ".mp4")
                    // A key line keeps its other attributes (IV, METHOD) with only the URI
                    // swapped. A map line is rewritten with its URI alone, since the local file
                    // holds just its range.
                    out.append(if (isKey) line.replace("\"$uri\"", "\"${asset.name}\"") else "#EXT-X-MAP:URI=\"${asset.name}\"").append('\n')
                }
                line.isNotEmpty() && !line.startsWith("#") -> {
                    val assetUrl = URL(base, line).toString()
                    val range = pendingRange?.let { (length, offset) ->
                        val start = offset ?: rangeEnds[assetUrl] ?: 0L
                        rangeEnds[assetUrl] = start + length
                        start to length
                    }
                    pendingRange = null
                    // Takes the last dot and 1–4 lowercase letters or digits of the path, query
                    // ignored: "seg1.m4s?x=1" gives ".m4s". Anything else gives ".ts".
                    val ext = Regex("\\.([a-z0-9]{1,4})$").find(assetUrl.substringBefore('?').lowercase())?.value ?: ".ts"
                    out.append(addAsset(assetUrl, range, false, stem, ext).name).append('\n')
                }
                else -> out.append(line).append('\n')
            }
        }
        // Checks every asset collected so far, across all playlists. It fails only when none of
        // them is a segment or map.
        if (assets.values.none { !it.key }) throw IOException("download_hls_incomplete")
        playlists.add(Playlist(name, out.toString()))
    }

    /**
     * The map key joins the URL with the pair's text, as in "u|(0, 720)" or "u|null". The number
     * in the name is the map's size before insertion, so it counts across all playlists: the
     * fourth new asset under stem "index_v0" with ".ts" is "index_v0_3.ts".
     */
    private fun addAsset(url: String, range: Pair<Long, Long>?, key: Boolean, stem: String, ext: String): Asset =
        assets.getOrPut("$url|$range") { Asset(url, "${stem}_${assets.size}$ext", range, key) }

    companion object {
        // KEY=VALUE pairs separated by commas, values quoted or not.
        fun attributes(text: String): Map<String, String> =
            Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(text)
                .associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }

        /**
         * Returns the SHA-256 of the text's UTF-8 bytes as 64 lowercase hex characters.
         */
        fun sha256Hex(text: String): String = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

        fun fileDigest(file: File): String {
            // The file is read in 64 KiB blocks, so it is never held in memory whole.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return hex(digest.digest())
        }

        // ETag, else Last-Modified, else blank (a blank validator is never trusted for reuse).
        fun validatorOf(connection: HttpURLConnection): String =
            connection.getHeaderField("ETag") ?: connection.getHeaderField("Last-Modified") ?: ""

        fun writeAtomically(file: File, bytes: ByteArray) {
            // AtomicFile writes to a separate file and replaces the target only in finishWrite. On
            // an IOException, failWrite drops the partial write and the error is rethrown.
            val atomic = AtomicFile(file)
            val out = atomic.startWrite()
            try {
                out.write(bytes)
                atomic.finishWrite(out)
            } catch (e: IOException) {
                atomic.failWrite(out)
                throw e
            }
        }

        /**
         * Masking with 0xff keeps negative bytes to two digits: -1 prints as "ff".
         */
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
