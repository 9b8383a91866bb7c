/*
 * Builds HTTP request headers for media URLs and recognises, normalises and parses YouTube links,
 * all as stateless string and Uri work. buildHeaders picks a Referer from the URL's own referer
 * query parameter, then the URL's origin, then the active API base URL. Host-specific values are
 * applied last so they win. extractYoutubeId peels escaping, HTML attributes and markup off its
 * input before parsing, then checks the host and reads the id from the query or the path. Most
 * helpers return an empty string or false when parsing fails, and do not throw.
 */
package app.ads

import android.net.Uri
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.net.URLDecoder

/**
 * Shared URL helpers (headers, YouTube detection, media hints).
 */
object UrlUtils {

    /**
     * Anchored to exactly 11 characters of letters, digits, underscore or hyphen. It both accepts
     * raw ids and validates ids read from a URL.
     */
    val youtubeIdPattern = Regex("^[A-Za-z0-9_-]{11}$")

    val mediaExtensions = listOf(
        ".mp4", ".m4v", ".webm", ".mkv", ".mov", ".m3u8", ".mpd", ".ts",
        ".mp3", ".m4a", ".aac", ".flv", ".avi", ".wmv", ".3gp",
    )

    /**
     * Builds request headers: browser UA, a Referer taken from the `referer` query parameter
     * (or the URL's origin, or the API host), and site-specific overrides.
     */
    fun buildHeaders(url: String): HashMap<String, String> {
        val headers = hashMapOf<String, String>()
        headers["User-Agent"] =
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        headers["Accept"] = "*/*"
        headers["Accept-Language"] = "ar,en;q=0.8"
        val fromUrl = url.indexOf('?').takeIf { it >= 0 }?.let { q ->
            val part = url.substring(q + 1).split('&').firstOrNull {
                val eq = it.indexOf('=')
                // eq > 0 skips parts with an empty key such as "=x" and parts with no '=' at all.
                eq > 0 && it.substring(0, eq).equals("referer", ignoreCase = true)
            } ?: return@let null
            runCatching { URLDecoder.decode(part.substring(part.indexOf('=') + 1), "UTF-8") }.getOrNull()
        }
        // Fallback order: the decoded parameter, then this URL's origin, then the API host. A
        // blank result means no Referer or Origin is set.
        val referer = fromUrl ?: originOf(url).let { if (it.isBlank()) apiHost() else it }
        if (referer.isNotBlank()) {
            headers["Referer"] = referer
            headers["Origin"] = originOf(referer)
        }
        val lower = url.lowercase()
        // Runs after the generic Referer so these fixed values overwrite it. The match is on the
        // whole lowercased URL text, query included.
        if (lower.contains("uqload")) {
            headers["Referer"] = "https://uqload.net/"
            headers["Origin"] = "https://uqload.net/"
        } else if (lower.contains("streamtape")) {
            headers["Referer"] = "https://streamtape.com/"
            headers["Origin"] = "https://streamtape.com/"
        }
        return headers
    }

    private fun apiHost(): String = runCatching {
        val base = ServerConfigManager.getActiveBaseUrl()
        val schemeEnd = base.indexOf("//")
        val pathStart = if (schemeEnd >= 0) base.indexOf('/', schemeEnd + 3) else -1
        if (pathStart > 0) base.substring(0, pathStart) else base.trimEnd('/')
    }.getOrDefault("")

    /** True for YouTube links and http(s) URLs whose path ends with a known media extension. */
    fun isMediaUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false
        // YouTube links return true before the extension test is reached.
        if (isYoutubeUrl(u)) return true
        // Query and fragment are cut off, and the text was lowercased, so "/a.MP4?x=1" is tested
        // as "/a.mp4".
        val path = u.substringBefore('?').substringBefore('#')
        return mediaExtensions.any { ext -> path.endsWith(ext) }
    }

    fun isYoutubeUrl(url: String): Boolean {
        // A parse failure or a missing host becomes "", which matches none of the hosts below.
        val host = runCatching {
            Uri.parse(url).host?.lowercase()?.removePrefix("www.")
        }.getOrNull().orEmpty()
        return host == "youtu.be" ||
            host.endsWith("youtube.com") ||
            host.endsWith("youtube-nocookie.com")
    }

    fun normalizeYoutubeUrl(url: String): String {
        var u = url.trim()
        u = u.replace("youtu.be/", "m.youtube.com/watch?v=")
        u = u.replace("www.youtube.com", "m.youtube.com")
        return u
    }

    fun originOf(url: String): String = runCatching {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return ""
        val host = uri.host ?: return ""
        "$scheme://$host/"
    }.getOrDefault("")

    /**
     * Extracts a YouTube video id from a link, `href` or iframe `src`: watch, shorts, live,
     * short links, `/embed/`, `/v/`. Also accepts a raw 11-char video id.
     */
    fun extractYoutubeId(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return ""
        // A bare id needs no parsing.
        if (youtubeIdPattern.matches(trimmed)) return trimmed

        // Undoes JSON-escaped slashes and HTML entities so that text copied from page source or
        // attributes parses as a URL.
        var candidate = trimmed
            .replace("\\/", "/")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .trim()

        // When a quoted src or href attribute is present, only its value is kept, which handles a
        // whole iframe or anchor tag.
        Regex("(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(candidate)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { candidate = it }

        // If markup still remains, the first http(s) URL inside it is used.
        if (candidate.contains("<")) {
            Regex("https?://[^\\s<>\"']+")
                .find(candidate)
                ?.value
                ?.let { candidate = it }
        }

        candidate = candidate.trim()
        if (candidate.startsWith("//")) {
            candidate = "https:$candidate"
        }
        val normalized = if (!candidate.contains("://")) {
            "https://$candidate"
        } else {
            candidate
        }

        val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return ""
        val host = uri.host.orEmpty().lowercase().removePrefix("www.")
        // Short links carry the id as the first path segment.
        if (host == "youtu.be") {
            val id = uri.pathSegments.firstOrNull().orEmpty()
            return if (youtubeIdPattern.matches(id)) id else ""
        }
        // Accepts the exact domain or any subdomain of it, so "m.youtube.com" passes.
        val isYoutube = host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com")
        if (!isYoutube) return ""

        // Tries the query first, "v" before "vi", and returns only a value of valid id shape.
        for (key in listOf("v", "vi")) {
            val id = uri.getQueryParameter(key)?.trim().orEmpty()
            if (youtubeIdPattern.matches(id)) return id
        }
        val segments = uri.pathSegments.filter { it.isNotEmpty() }
        // Path forms such as "/embed/ID" or "/shorts/ID" use the second non-empty segment.
        if (segments.size >= 2) {
            val first = segments[0].lowercase()
            if (first in listOf("embed", "shorts", "live", "v")) {
                val id = segments[1]
                if (youtubeIdPattern.matches(id)) return id
            }
        }
        // "" means no id was found.
        return ""
    }
}
