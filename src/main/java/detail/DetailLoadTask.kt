/*
 * Loads the post of a DetailActivity, then its seasons, similar and recommended titles and its
 * comments. Each result is applied only while isActiveRequest still holds for the token and guard
 * the load started with.
 */
package detail

import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import util.Views

class DetailLoadTask(
    private val activity: DetailActivity,
    private val token: Long,
    private val guard: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = RemoteRepository.getPost(activity.postId)
        if (!activity.isActiveRequest(token, guard)) return
        val state = activity.loadState
        state.loading = false
        val movie = result.value
        if (movie == null) {
            // A refused post shows the server's message; a failed request the generic error.
            state.failed = true
            activity.loadRequested = false
            activity.loadingMessage = result.message.ifBlank {
                activity.getString(if (result.status == 404) R.string.poster_not_found else R.string.error)
            }
            activity.syncScreenState()
            return
        }
        state.ready = true
        DetailActivity.renderPost(activity, movie)
        activity.syncScreenState()
        if (movie.isSerie) {
            val seasons = RemoteRepository.getSeasons(activity.postId, activity.highlightEpisodeId, true)
            if (!activity.isActiveRequest(token, guard)) return
            activity.renderSeasons(seasons.value ?: emptyList())
        }
        state.extrasReady = true
        activity.handleResumeWatching()
        val similar = runCatching {
            RemoteRepository.getSimilar(movie.genres.firstOrNull()?.title, movie.id, if (movie.isSerie) "serie" else "movie")
        }.getOrDefault(emptyList())
        if (!activity.isActiveRequest(token, guard)) return
        activity.similarAdapter.submit(similar)
        Views.setVisible(activity.binding.similarSection, similar.isNotEmpty())
        val recommended = runCatching { RemoteRepository.getRecommended(movie.id) }.getOrDefault(emptyList())
        if (!activity.isActiveRequest(token, guard)) return
        activity.recommendedAdapter.submit(recommended)
        Views.setVisible(activity.binding.recommendedSection, recommended.isNotEmpty())
        val comments = RemoteRepository.getComments(activity.postId).value ?: emptyList()
        if (!activity.isActiveRequest(token, guard)) return
        DetailActivity.bindComments(activity, comments, comments.flatMap { it.replies })
    }
}
