/*
 * Fetches items similar to the current post, and any failure yields an empty list.
 */
package app.playback

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class SourceLoadJob(private val activity: PlayerActivity) : suspend (CoroutineScope) -> List<Poster> {
    override suspend fun invoke(scope: CoroutineScope): List<Poster> {
        return runCatching {
            // The type argument is serie when autoPlayEnabled is true and movie otherwise.
            RemoteRepository.getSimilar(
                activity.currentPosterId,
                activity.postId,
                if (activity.autoPlayEnabled) "serie" else "movie"
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }
}
