/*
 * Maps a media URL seen on a source page to a SHA-256 hex key, or returns an empty string when any
 * check fails or anything throws. A stream_response proxy URL on the expected host is first
 * unwrapped to its play URL. The result must be HTTPS on the default port, on an allowed CDN host,
 * and carry a media id and media suffix. Signing parameters are dropped, so a re-signed URL keeps
 * the same key.
 */
package app.download

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.regex.Pattern

internal object DownloadUrls {
    private val trustedCdnHosts =
        setOf("cdnz.quest", "cdn-hd.com", "vood78.xyz", "dramiyos-cdn.com", "acek-cdn.com")
    private val signingParams = setOf("t", "s", "e", "token", "expires", "exp", "signature", "sig")
    /**
     * Matches 12 lowercase letters or digits that start the path or follow '/', and end at '_',
     * ',', '/', '.' or the end of the path.
     */
    private val mediaIdPattern = Regex("(?:^|/)[a-z0-9]{12}(?=[_,/.]|$)")

    fun computeResourceKey(sourcePage: String, mediaUrl: String, expectedHost: String): String = runCatching {
        var uri = URI(mediaUrl)
        if (uri.scheme != "https" || uri.userInfo != null || uri.fragment != null) return ""
        // A stream_response proxy URL on the expected host wraps the real media URL in its "play" parameter
        if (expectedHost.isNotBlank() && uri.host.equals(expectedHost, true) &&
            uri.port in setOf(-1, 443) &&
            uri.rawPath in setOf("/sd_extractors/api/stream_response.php", "/api/stream_response.php")
        ) {
            val outer = parseQuery(uri)
            // The proxy must name this exact source page, or no key is produced.
            if (findQueryValue("ref", outer) != sourcePage) return ""
            val encodedPlay = findQueryValue("play", outer)
            if (encodedPlay.isNullOrBlank() || findQueryValue("sig", outer).isNullOrBlank()) return ""
            uri = URI(findQueryValue("play", outer)!!)
        }
        val host = uri.host?.lowercase() ?: return ""
        // These checks run again because the unwrapped play URL is a new URI with its own scheme,
        // credentials and port.
        if (uri.scheme != "https" || uri.userInfo != null || uri.fragment != null || uri.port !in setOf(-1, 443)) return ""
        // Only subdomains pass: the leading dot means a bare listed domain such as cdn-hd.com is
        // itself rejected.
        if (trustedCdnHosts.none { host.endsWith(".$it") } && !Pattern.compile("strm[0-9]+\\.uqload\\.vc").matcher(host).matches()) return ""
        val path = uri.rawPath.orEmpty()
        if (!mediaIdPattern.containsMatchIn(path)) return ""
        val lower = path.lowercase()
        if (!(lower.endsWith(".m3u8") || lower.endsWith(".mp4") || lower.endsWith("/master.txt"))) return ""
        val query = parseQuery(uri)
        // Repeated parameter names make the canonical form ambiguous
        if (query.map { it.first }.distinct().size != query.size) return ""
        val stable = query.filterNot { it.first in signingParams }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val canonical = buildString {
            append("SD-DOWNLOAD-RESOURCE-V1\n")
            // Length prefixes keep the fields unambiguous: page "p" gives "1:p", and parameter
            // id=ab gives "2:id2:ab", with no separator between name and value.
            append(sourcePage.length).append(':').append(sourcePage).append('\n')
            append(host).append('\n')
            append(path)
            stable.forEach { (name, value) ->
                append('\n')
                append(name.length).append(':').append(name)
                append(value.length).append(':').append(value)
            }
        }
        MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    private fun findQueryValue(name: String, values: List<Pair<String, String>>): String? =
        values.firstOrNull { it.first == name }?.second

    /**
     * Splits on '&' and skips empty pieces; the value is the text after the first '=', or empty if
     * there is none. A malformed escape makes URLDecoder throw, and computeResourceKey turns that
     * into an empty key.
     */
    private fun parseQuery(uri: URI): List<Pair<String, String>> =
        uri.rawQuery.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .map {
                val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
                val value = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                key to value
            }
}
