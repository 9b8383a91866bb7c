/*
 * The network side of one stream MediaLoadCoroutine plays: the client its requests go through
 * (RuleHttpClient; release cancels the live ones, as PlayerActivity.releaseDataSource does before
 * the next stream) and the stream URL a cast session was playing when it started (track).
 */
package app.playback

class RequestTracker {
    val client = RuleHttpClient()
    var trackedUrl = ""
        private set

    fun track(url: String) {
        trackedUrl = url
    }

    fun release() = client.close()
}
