/*
 * Fetches a catalog page of channels, returning null instead of throwing on any failure other than cancellation.
 */
package app.home

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchChannelList(query: String, sortParam: String, genre: String, page: Int): List<Poster>? =
    runCatching { RemoteRepository.catalog(query, sortParam, genre, page) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
