/*
 * Fetches similar posters for the current post as "serie" or "movie", and returns an empty list if
 * the request throws.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.coroutines.cancellation.CancellationException

suspend fun PlayerActivity.fetchSources() = runCatching {
    RemoteRepository.getSimilar(
        currentPosterId,
        postId,
        if (isSerie) "serie" else "movie"
    )
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
