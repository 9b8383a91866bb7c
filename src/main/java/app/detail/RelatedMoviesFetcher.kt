/*
 * Fetches movies similar to the poster using its first genre id; a series skips the request, and a
 * failed fetch also gives an empty list.
 */
package app.detail

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.CancellationException

/**
 * Fetches related movies for a poster's primary genre; series get an empty list.
 */
internal class RelatedMoviesFetcher(
    private val poster: Poster,
    private val activity: DetailActivity
) {
    suspend fun run(): List<Poster> {
        val genre = poster.genres.firstOrNull()?.id?.toString().orEmpty()
        return if (poster.isSerie) emptyList() else runCatching {
            RemoteRepository.getSimilar(genre, activity.postId, "movie")
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList<Poster>())
    }
}
