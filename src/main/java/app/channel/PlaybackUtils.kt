/*
 * Reads a loosely shaped JSON playback descriptor. It classifies the source type and collects an
 * allow-listed set of request headers from several layouts. It also infers a MIME type from the
 * declared mime, the type and the URL extension, and screens URLs by scheme and host. readString
 * and putHeader are the shared normalizers. readString yields a trimmed string, or empty for
 * missing or non-string fields. putHeader admits only six header names, stored in canonical
 * casing, and rejects blank, oversized or line-break values.
 */
package app.channel

import com.google.gson.JsonObject
import java.net.URI
import java.util.Locale

object PlaybackUtils {
    /**
     * Only these names get through putHeader; each is stored with exactly this casing, whatever
     * the input case.
     */
    private val forwardedHeaders = listOf("User-Agent", "Referer", "Origin", "Accept", "Accept-Language", "Cookie")

    fun isEmbedType(type: String): Boolean {
        return type.lowercase(Locale.US) in setOf("embed", "iframe", "webview", "youtube")
    }

    fun extractPlaybackType(root: JsonObject): String {
        // The first non-blank key wins in this order. Example: playback_type "" and server_type
        // "hls" gives "hls".
        for (key in listOf("playback_type", "server_type", "source_type", "link_type", "format", "video_type")) {
            val value = readString(root, key)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    fun extractHeaders(root: JsonObject): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // All three nodes are merged. A later one overwrites an earlier one for the same header,
        // because keys are canonical names.
        for (key in listOf("headers", "http_headers", "request_headers")) {
            val headersNode = root.get(key)
            if (headersNode == null || headersNode.isJsonNull) continue
            if (headersNode.isJsonObject) {
                val obj = headersNode.asJsonObject
                for ((name, value) in obj.entrySet()) {
                    if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                        putHeader(out, name, value.asString)
                    }
                }
            } else if (headersNode.isJsonArray) {
                for (item in headersNode.asJsonArray) {
                    if (item.isJsonObject) {
                        val obj = item.asJsonObject
                        // Object items use key, falling back to name when key is blank.
                        val name = readString(obj, "key").ifBlank { readString(obj, "name") }
                        val value = readString(obj, "value")
                        putHeader(out, name, value)
                    } else if (item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                        val raw = item.asString
                        val idx = raw.indexOf(':')
                        if (idx > 0) {
                            putHeader(out, raw.substring(0, idx), raw.substring(idx + 1))
                        }
                    }
                }
            }
        }
        // Top-level fields are applied last, so they override values from the header nodes.
        val userAgent = readString(root, "user_agent").ifBlank { readString(root, "userAgent") }
            .ifBlank { readString(root, "ua") }
        if (userAgent.isNotBlank()) putHeader(out, "User-Agent", userAgent)
        val referer = readString(root, "referer").ifBlank { readString(root, "referrer") }
        if (referer.isNotBlank()) putHeader(out, "Referer", referer)
        val origin = readString(root, "origin")
        if (origin.isNotBlank()) putHeader(out, "Origin", origin)
        return out.toMap()
    }

    fun resolveMimeType(url: String, type: String, declaredMime: String): String {
        // Parameters are dropped. Example: "application/vnd.apple.mpegurl; charset=utf-8" becomes
        // "application/vnd.apple.mpegurl".
        val mime = declaredMime.substringBefore(';').trim().lowercase(Locale.US)
        val sourceType = type.trim().lowercase(Locale.US)
        // The query and fragment are stripped, so ".../master.m3u8?token=x" still ends in .m3u8.
        val pathLower = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        // Precedence is declared HLS/DASH mime or type, then the URL extension, then progressive
        // mimes, then type. Example: mime "video/mp4" with a .m3u8 path yields HLS.
        if (mime in listOf(
                "application/x-mpegurl",
                "application/vnd.apple.mpegurl",
                "audio/mpegurl",
                "audio/x-mpegurl",
            ) || sourceType in listOf("hls", "m3u8")
        ) {
            return "application/x-mpegURL"
        }
        if (mime in listOf("application/dash+xml") || sourceType in listOf("dash", "mpd")) {
            return "application/dash+xml"
        }
        if (pathLower.endsWith(".m3u8")) return "application/x-mpegURL"
        if (pathLower.endsWith(".mpd")) return "application/dash+xml"
        if (mime in listOf("video/mp4", "video/webm", "video/x-matroska", "video/mp2t", "audio/mpeg", "audio/aac")) {
            return mime
        }
        if (sourceType in listOf("mp4", "video/mp4")) return "video/mp4"
        if (sourceType in listOf("mpegts", "ts", "video/mp2t")) return "video/mp2t"
        // Empty when nothing matches.
        return ""
    }

    fun isSafeUrl(candidate: String): Boolean {
        // A parse error yields false through getOrDefault.
        return runCatching {
            val uri = URI(candidate)
            val host = uri.host ?: return false
            val hostLower = host.lowercase(Locale.US)
            val schemeOk = uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)
            schemeOk && uri.rawUserInfo == null &&
                hostLower.isNotBlank() &&
                hostLower != "localhost" &&
                !hostLower.endsWith(".localhost") &&
                !hostLower.endsWith(".local") &&
                hostLower != "0.0.0.0" &&
                !hostLower.startsWith("127.") &&
                hostLower != "[::1]" &&
                hostLower != "::1"
        }.getOrDefault(false)
    }

    private fun putHeader(out: MutableMap<String, String>, rawName: String, rawValue: String) {
        val name = rawName.trim()
        // Matched case-insensitively. Example: "user-agent" is stored as "User-Agent". Unlisted
        // names are dropped.
        val match = forwardedHeaders.firstOrNull { it.equals(name, ignoreCase = true) } ?: return
        // Length and control-character checks run on the untrimmed value.
        if (rawValue.isBlank() || rawValue.length > 8192) return
        if (rawValue.any { it == '\r' || it == '\n' || it == '\u0000' }) return
        out[match] = rawValue.trim()
    }

    /**
     * Absent fields, numbers, booleans and any thrown exception all become "".
     */
    private fun readString(node: JsonObject, field: String): String = runCatching {
        (node.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: "")
            .trim()
    }.getOrDefault("")
}
