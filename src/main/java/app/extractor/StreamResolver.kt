/*
 * Resolves a page or media URL into playable stream sources. URLs that already end in a media
 * extension are returned as they are. Other URLs are sent to a remote extractor endpoint, and its
 * JSON reply is parsed into sources. A single CallTracker is shared by the first HTTP call and any
 * follow-up fetch-plan calls, so one coroutine cancellation aborts all of them. A diagnostics
 * operation is opened before the request and finished on every completion path.
 */
package app.extractor

import app.diagnostics.Diagnostics
import app.diagnostics.TrackedOperation
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Created on first use, so the HTTP client is built only when a request is actually needed.
 */
private val client by lazy { ApiClient.httpClient() }

/** Highest quality first: SortComparator kind 0 orders sources by the number in their quality label. */
private val qualityComparator = SortComparator(0)

internal fun directMediaLinks(url: String): List<StreamSource>? {
    val cleaned = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
    return when {
        cleaned.endsWith(".m3u8") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".mpd") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".mp4") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".mkv") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".webm") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".ts") -> listOf(StreamSource(url, "Normal"))
        cleaned.endsWith(".m4v") -> listOf(StreamSource(url, "Normal"))
        else -> null
    }
}

internal suspend fun extract(url: String?): List<StreamSource> {
    // A null input becomes an empty string, which returns no sources.
    val targetUrl = decodeUrl(url ?: "")
    if (targetUrl.isEmpty()) return emptyList()

    directMediaLinks(targetUrl)?.let { return it }

    val request = buildExtractorRequest(targetUrl) ?: return emptyList()
    val tracker = CallTracker()

    val stage = Diagnostics.withStage("extract", targetUrl)
    lateinit var operation: TrackedOperation
    // lateinit lets the callback lambda refer to the operation that is still being constructed.
    operation = TrackedOperation(Diagnostics.currentOwnerKey, Diagnostics::ownerEpoch) { operation.cancel() }
    operation.begin(stage)

    return suspendCancellableCoroutine<List<StreamSource>> { continuation ->
        val call = client.newCall(request)
        tracker.track(call)
        // Cancelling the coroutine cancels every call the tracker has seen, including ones started
        // later by the fetch plan.
        continuation.invokeOnCancellation { tracker.cancelAll() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                operation.finish()
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when parsing throws, and the exception then
                    // resumes the coroutine as a failure.
                    continuation.resume(response.use { parseSources(it, tracker) })
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                } finally {
                    operation.finish()
                }
            }
        })
    }
}

internal fun buildExtractorRequest(targetUrl: String): Request? {
    // A configured endpoint is accepted only if it is https with a host and has no user-info or
    // fragment. Otherwise, including when the value is empty or unparsable, the origin plus
    // /api/extractor.php is used.
    val configured = ServerConfigManager.getRemoteStringOrDefault("extractor_url", "").trim()
    val endpoint = configured.takeIf { candidate ->
        runCatching {
            val uri = URI(candidate)
            uri.userInfo == null &&
                uri.fragment == null &&
                !uri.host.isNullOrBlank() &&
                uri.scheme.equals("https", ignoreCase = true)
        }.getOrDefault(false)
    } ?: "${ServerConfigManager.getOriginUrl().trimEnd('/')}/api/extractor.php"
    val endpointUrl = endpoint.toHttpUrlOrNull() ?: return null
    return Request.Builder()
        .url(endpointUrl.newBuilder().removeAllQueryParameters("url").addQueryParameter("url", targetUrl).removeAllQueryParameters("fresh").addQueryParameter("fresh", "1").removeAllQueryParameters("native_plan").addQueryParameter("native_plan", "2").build())
        .header("Accept", "application/json")
        .header("Cache-Control", "no-cache")
        .build()
}

internal fun parseSources(response: Response, tracker: CallTracker): List<StreamSource> {
    if (!response.isSuccessful) return emptyList()
    // An unknown length (-1) passes this check, so the streaming loop below still enforces the
    // same cap.
    val body = response.body?.takeIf { it.contentLength() <= 1_048_576L }
        ?.byteStream()
        ?.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // Give up once the payload would exceed 1 MiB
                if (buffer.size() + read > 1_048_576) return@use null
                buffer.write(chunk, 0, read)
            }
            buffer.toString("UTF-8")
        }
        ?: return emptyList()
    val json = JSONObject(body)
    if (!json.optBoolean("success", false)) return emptyList()

    if (json.has("device_plan")) {
        val plan = json.optJSONObject("device_plan") ?: return emptyList()
        // A device plan takes over completely, and the tracker hooks let its calls be tracked and
        // cancelled.
        return FetchPlan.fetchPages(plan, tracker::track, tracker::cancelled)
    }

    val fallbackFirst = json.optBoolean("fallback_webview") ||
        json.optBoolean("app_decode") ||
        json.optBoolean("client_side_required") ||
        json.optString("strategy").equals("phone_only", ignoreCase = true)
    // Any of these flags means the reply carries no usable sources, so nothing is returned.
    if (fallbackFirst) return emptyList()

    val list = json.optJSONArray("sources") ?: return emptyList()
    val out = ArrayList<StreamSource>()
    for (i in 0 until list.length()) {
        val entry = list.opt(i) ?: continue
        val obj = entry as? JSONObject
        // An entry may be an object with "url" or a bare string. An object without "url" yields
        // "", which is skipped below.
        val raw = obj?.optString("url") ?: entry.toString()
        val directUrl = decodeUrl(raw).takeIf { it.isNotEmpty() } ?: continue
        val absoluteUrl = runCatching { URL(URL(response.request.url.toString()), directUrl).toString() }.getOrNull() ?: continue
        val parsed = absoluteUrl.toHttpUrlOrNull() ?: continue
        if (parsed.scheme != "https" && parsed.scheme != "http") continue
        // If the same absolute URL appears twice, only the first entry is kept.
        if (out.any { it.url == absoluteUrl }) continue

        val quality = obj?.optString("quality").orEmpty().ifBlank { obj?.optString("label").orEmpty() }
        val mime = obj?.optString("mime_type").orEmpty()
            .ifBlank { obj?.optString("mime").orEmpty() }
            .ifBlank { obj?.optString("type").orEmpty() }
            .lowercase(Locale.US)
            .substringBefore(';')
        // Aliases map to canonical types. For example, "application/vnd.apple.mpegurl; charset=x"
        // is lowercased, cut at ';', and becomes "application/x-mpegURL". Unknown values give "".
        val type = when (mime) {
            "hls", "m3u8", "application/x-mpegurl", "application/vnd.apple.mpegurl" -> "application/x-mpegURL"
            "dash", "mpd", "application/dash+xml" -> "application/dash+xml"
            "mp4", "video/mp4" -> "video/mp4"
            else -> ""
        }

        // Top-level headers apply to every source, and an entry's own headers replace any with the
        // same name.
        val headers = parseHeaders(json).apply {
            if (obj != null) putAll(parseHeaders(obj))
        }
        out.add(StreamSource(absoluteUrl, quality.ifBlank { "Normal" }, type, headers))
    }

    return out.sortedWith(qualityComparator)
}

/**
 * Scans four keys in order, so a later key overrides an earlier one for the same header name.
 */
internal fun parseHeaders(obj: JSONObject): LinkedHashMap<String, String> {
    val headers = LinkedHashMap<String, String>()
    listOf("headers", "http_headers", "headers_array", "headers_kv").forEach { key ->
        when (val value = obj.opt(key)) {
            is JSONObject -> {
                value.keys().forEach { headerName ->
                    putHeader(headers, headerName, value.optString(headerName))
                }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    val item = value.opt(index)
                    when (item) {
                        is JSONObject -> {
                            val name = item.optString("key").ifBlank { item.optString("name") }
                            putHeader(headers, name, item.optString("value"))
                        }
                        is String -> {
                            val separator = item.indexOf(':')
                            if (separator > 0) putHeader(headers, item.substring(0, separator), item.substring(separator + 1).trim())
                        }
                    }
                }
            }
        }
    }
    return headers
}

/**
 * Only listed names are kept, stored in their canonical case (for example "referer" becomes
 * "Referer"). Blank values and values containing CR or LF are dropped.
 */
internal fun putHeader(out: LinkedHashMap<String, String>, rawName: String, rawValue: String) {
    val allowed = listOf("User-Agent", "Referer", "Origin", "Accept", "Accept-Language", "Cookie")
        .firstOrNull { it.equals(rawName.trim(), ignoreCase = true) }
        ?: return
    if (rawValue.isNotBlank() && !rawValue.contains('\r') && !rawValue.contains('\n')) out[allowed] = rawValue
}

internal fun decodeUrl(raw: String): String {
    val trimmed = raw.trim()
    return if (trimmed.startsWith("https%3a", ignoreCase = true) || trimmed.startsWith("http%3a", ignoreCase = true)) {
        runCatching { URLDecoder.decode(trimmed, "UTF-8") }.getOrDefault(trimmed)
    } else {
        trimmed
    }
}
