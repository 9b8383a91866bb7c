/*
 * Returns the cast embedded in the detail result, or else fetches actors for the activity's
 * postId; a failed fetch yields an empty list.
 */
package app.detail

import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.remote.Repo.DetailPageResult
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity

/**
 * Loads cast data for a detail page. Uses provided detailResult.cast if present,
 * otherwise falls back to RemoteRepository.fetchActors(activity.postId).
 */
internal class CastLoader(
    private val detailResult: DetailPageResult?,
    private val activity: DetailActivity
) {
    suspend fun run(): List<Actor> {
        // The fetch runs only when the result or its cast is null, so an empty embedded list is
        // returned as it is.
        return detailResult?.cast ?: runCatching {
            RemoteRepository.fetchActors(activity.postId)
        }.getOrDefault(emptyList<Actor>())
    }
}
