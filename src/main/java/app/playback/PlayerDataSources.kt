/*
 * The data sources of a stream MediaLoadCoroutine plays: buildMediaRequest's OkHttp factory, with
 * the request's headers, fetching through the tracker's client.
 */
package app.playback

import androidx.media3.datasource.DataSource
import app.stream.StreamRequest

object PlayerDataSources {
    fun create(url: String, request: StreamRequest, tracker: RequestTracker): DataSource.Factory =
        buildMediaRequest(url, request, tracker.client)
}
