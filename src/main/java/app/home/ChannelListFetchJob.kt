/*
 * Fetches a catalog page of channels, returning null instead of throwing on any failure.
 */
package app.home

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository

internal suspend fun fetchChannelList(query: String, sortParam: String, genre: String, page: Int): List<Poster>? =
    runCatching { RemoteRepository.catalog(query, sortParam, genre, page) }.getOrNull()
