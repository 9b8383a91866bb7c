/*
 * Loads the post of a DetailActivity through app.detail.DetailLoadJob (the post,
 * then its episodes, cast, comments and similar titles), then the panel's credit line
 * (LoadUserStatusTask) and its recommended titles, which that load leaves out. Each result is applied only while isActiveRequest still holds for the token and
 * guard the load started with.
 */
package detail

import app.detail.DetailLoadJob
import app.detail.LoadUserStatusTask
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
        DetailLoadJob(activity, token, guard).run(scope)
        val movie = activity.post ?: return
        if (!activity.isActiveRequest(token, guard) || !activity.loadState.ready) return
        activity.loadState.extrasReady = true
        LoadUserStatusTask(activity).run()
        if (!activity.isActiveRequest(token, guard)) return
        val recommended = runCatching { RemoteRepository.getRecommended(movie.id) }.getOrDefault(emptyList())
        if (!activity.isActiveRequest(token, guard)) return
        activity.recommendedAdapter.submit(recommended)
        Views.setVisible(activity.binding.recommendedSection, recommended.isNotEmpty())
    }
}
