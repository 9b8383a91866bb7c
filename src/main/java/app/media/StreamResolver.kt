/*
 * Resolves a video page (a YouTube trailer) for the full-screen player (MediaLoadCoroutine): it
 * hands the page on to the extractor (app.extractor.extract through
 * LoadThread.resolve, the trailer preview's resolver) and gives its best source as a StreamInfo,
 * or null when the extractor has none or fails. The extractor gives no separate audio stream, so
 * audioUrl stays blank; the user agent is the source's own or the one the preview sends.
 */
package app.media

import app.ads.UrlUtils
import app.detail.LoadThread

class StreamInfo(val url: String, val audioUrl: String, val userAgent: String, val headers: Map<String, String>)

object StreamResolver {
    fun resolve(url: String): StreamInfo? = LoadThread.resolve(url)?.let {
        StreamInfo(it.url, "", it.headers["User-Agent"] ?: UrlUtils.buildHeaders(it.url).getValue("User-Agent"), it.headers)
    }
}
