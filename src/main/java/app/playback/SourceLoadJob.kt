/*
 * Fetches items similar to the current post, and any failure yields an empty list.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope

class SourceLoadJob(private val activity: PlayerActivity) : suspend (CoroutineScope) -> List<Episode> {
    override suspend fun invoke(scope: CoroutineScope): List<Episode> {
        return runCatching {
            // The type argument is serie when autoPlayEnabled is true and movie otherwise.
            RemoteRepository.getSimilar(
                activity.postId,
                activity.currentPosterId,
                if (activity.autoPlayEnabled) "serie" else "movie"
            )
        }.getOrDefault(emptyList())
    }
}
