/*
 * Runs the extractor's device plan (`device_plan` in its reply, asked for with native_plan=2): the
 * device fetches the plan's pages itself, with the plan's headers, and MediaRuleParser applies
 * the plan's rules to each page's text. Every call goes through the extraction's CallTracker, so
 * cancelling the extraction aborts the fetches; once it is cancelled no further page is fetched.
 * Sources keep the plan's headers (StreamResolver.parseHeaders), and the first page that yields
 * sources ends the plan. Keys read here ("pages" or "url", "rules", "quality") are a reading of
 * the callers; the reply's own keys are named nowhere else.
 */
package app.extractor

import com.garvenix.orgs.data.remote.ApiClient
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

internal object FetchPlan {
    /** Largest page text the plan reads, the same cap as the extractor's own reply. */
    private const val MAX_PAGE_BYTES = 1_048_576L

    fun fetchPages(plan: JSONObject, track: (Call) -> Unit, cancelled: () -> Boolean): List<StreamSource> {
        val rules = plan.optJSONArray("rules") ?: return emptyList()
        val pages = plan.optJSONArray("pages")
        val urls = if (pages != null) (0 until pages.length()).map { pages.optString(it) } else listOf(plan.optString("url"))
        val headers = parseHeaders(plan)
        val quality = plan.optString("quality").ifBlank { "Normal" }
        for (pageUrl in urls.map(::decodeUrl).filter { it.startsWith("https://") || it.startsWith("http://") }.take(8)) {
            if (cancelled()) return emptyList()
            val request = runCatching { Request.Builder().url(pageUrl) }.getOrNull() ?: continue
            headers.forEach { (name, value) -> request.header(name, value) }
            val call = ApiClient.httpClient().newCall(request.build())
            track(call)
            val text = runCatching {
                call.execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null || body.contentLength() > MAX_PAGE_BYTES ||
                        body.source().request(MAX_PAGE_BYTES + 1)) null else body.string()
                }
            }.getOrNull() ?: continue
            // A page over the parser's limits or with a broken rule set yields nothing; the next page is tried.
            val found = runCatching { MediaRuleParser.parseRules(text, rules) }.getOrDefault(emptyList())
            val sources = found.distinctBy { it.url }.map { StreamSource(it.url, quality, it.mimeType, headers) }
            if (sources.isNotEmpty()) return sources
        }
        return emptyList()
    }
}
