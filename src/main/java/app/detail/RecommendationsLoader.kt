/*
 * Waits for similar posters and shows the similar section only when the list is non-empty and the
 * bound poster is not a series.
 */
package app.detail

import app.artwork.setVisible
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.Deferred

/**
 * Loads recommendations (similar posters) and binds them to the similar list UI.
 */
internal class RecommendationsLoader(
    private val activity: DetailActivity,
    private val postersDeferred: Deferred<List<Poster>>
) {
    suspend fun run() {
        val posters = postersDeferred.await()
        // The poster is read when binding, not taken from the fetch, so a series bound in the
        // meantime hides the section.
        val poster = activity.post
        if (poster?.isSerie == true || posters.isEmpty()) {
            activity.binding.similarSection.setVisible(false)
        } else {
            activity.binding.similarSection.setVisible(true)
            activity.similarAdapter.submit(posters)
        }
    }
}
