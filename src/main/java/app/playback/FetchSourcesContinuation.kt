/*
 * Fetches similar posters for the current post as "serie" or "movie", and returns an empty list if
 * the request throws.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity

suspend fun PlayerActivity.fetchSources() = runCatching {
    RemoteRepository.getSimilar(
        currentPosterId,
        postId,
        if (isSerie) "serie" else "movie"
    )
}.getOrDefault(emptyList())
