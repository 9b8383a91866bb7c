/*
 * The poster pages a home row appends (HomePosterAppender, first commit): a catalog page fetched
 * by the first commit's fetchChannelList, null when the request failed.
 */
package app.home

import com.garvenix.orgs.data.model.Poster

internal object ChannelRepository {
    suspend fun loadChannels(scope: String, panel: String, authToken: String, page: Int): List<Poster>? =
        fetchChannelList(scope, panel, authToken, page)
}
