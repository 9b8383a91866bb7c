/*
 * Looks up one episode by id for the activity's post and passes it, with its season, to the
 * callback. The request forces a refresh and uses the stored episode order, which defaults to
 * ascending. A result is used only while the load key and the season still match the ones captured
 * when the task was built. A failed or unmatched lookup shows a snackbar whose action retries
 * through lookupEpisode.
 */
package app.detail

import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class EpisodeLookupTask(
    private val activity: DetailActivity,
    private val episodeId: String,
    private val mode: String,
    private val season: Int,
    private val callback: Function2<Episode, Int, Unit>
) {
    public suspend fun run(scope: CoroutineScope) {
        try {
            val page = RemoteRepository.getEpisodes(
                activity.postId,
                null,
                SessionStore.sp.getBoolean("episodes_asc", true),
                episodeId = episodeId,
                refresh = true
            )
            // Throws if the scope was cancelled during the request, so a cancelled lookup never
            // reaches the UI.
            scope.coroutineContext.ensureActive()
            // Only apply the result if the screen still shows the same load and season
            if (mode == DetailActivity.contentGuard() && season == activity.episodeCache.season) {
                val value = page.value
                // Only the first episode on the page counts, and only if its id equals the one
                // requested.
                val matched = value?.episodes?.firstOrNull()?.takeIf { it.id == episodeId }
                if (page.ok && matched != null) {
                    callback.invoke(matched, value!!.season)
                } else {
                    showDefaultSnackbar(activity.binding.root) { activity.lookupEpisode(episodeId, callback) }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a failure.
            throw error
        } catch (error: Exception) {
            // After an exception only the load key is checked, not the season.
            if (mode == DetailActivity.contentGuard()) {
                showDefaultSnackbar(activity.binding.root) { activity.lookupEpisode(episodeId, callback) }
            }
        }
    }
}
