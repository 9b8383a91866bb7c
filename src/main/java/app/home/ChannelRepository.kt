/*
 * The poster pages a home row appends (HomePosterAppender): a catalog page fetched
 * by fetchChannelList, null when the request failed.
 */
package app.home

import com.garvenix.orgs.data.model.Poster

internal object ChannelRepository {
    suspend fun loadChannels(scope: String, panel: String, authToken: String, page: Int): List<Poster>? =
        fetchChannelList(scope, panel, authToken, page)
}
