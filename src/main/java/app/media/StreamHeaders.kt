/*
 * The request headers of a resolved stream, as the trailer preview's player sends them
 * (LoadThread.buildPlayer): UrlUtils.buildHeaders for the stream's URL, then the source's own.
 */
package app.media

import app.ads.UrlUtils

object StreamHeaders {
    fun build(info: StreamInfo): Map<String, String> = UrlUtils.buildHeaders(info.url) + info.headers
}
