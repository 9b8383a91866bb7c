/*
 * Loads the first page of a season's episode list and installs it as the activity's episode cache,
 * but only if the screen still wants that result. It builds a working cache, fetches page 0 only
 * when missing, and checks that the response matches the current season and sort order. It then
 * cancels in-flight page jobs, swaps in the new cache, and refreshes the adapter, count label and
 * mode toggle before queueing a prefetch. The sort and season controls are re-enabled whatever the
 * outcome.
 */
package app.detail

import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.ViewUtils
import app.library.SessionStore
import app.search.StringUtils
import app.ui2.getErrorMessage
import com.garvenix.orgs.data.model.EpisodePage
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.ContentResult
import com.garvenix.orgs.ui.detail.DetailActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class EpisodeLoadTask(
    private val activity: DetailActivity,
    private val request: EpisodePagedCache,
    private val seasonId: Int,
    private val ascending: Boolean,
    private val pageIndex: Int,
    private val filter: String
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // The pending cache is reused only while its total and revision match the request;
            // otherwise, or when nothing is pending, work starts from a copy of the request.
            var working = activity.pendingEpisodes?.let {
                if (it.total != request.total || it.revision != request.revision) request.copy() else it
            } ?: request.copy()

            // Page 0 is fetched only when the working cache lacks it; if it is present, the code
            // goes straight to installing the cache.
            if (0 !in working.pages) {
                val searchResult = RemoteRepository.postWithDefaults(activity.postId, seasonId, ascending, 0, "") as ContentResult<EpisodePage?>
                // Throws if the scope was cancelled during the request, before any activity state
                // is touched.
                scope.coroutineContext.ensureActive()

                // Drop the result if the selection changed while loading.
                if (request === activity.episodeCache && pageIndex == request.requestedOffset && filter == DetailActivity.contentGuard()) {
                    val season = activity.seasons.getOrNull(activity.selectedSeasonIndex)
                    if (season == null || seasonId != season.id) return

                    val payload = searchResult.value
                    val expected = if (ascending) "asc" else "desc"
                    // The payload must be for this season and direction, e.g. ascending=false
                    // needs order "desc"; anything else is handled as a failure.
                    if (searchResult.ok && payload != null && payload.season == seasonId && payload.order == expected) {
                        // A revision or total mismatch means the cached pages belong to another
                        // list state, so they are dropped by starting an empty cache.
                        if (working.revision != payload.revision || working.total != payload.total) {
                            working = EpisodePagedCache()
                        }
                        // A page that addPage rejects aborts the load without installing anything.
                        if (!working.addPage(working.requestedOffset, payload)) return
                    } else {
                        // Falls back to the activity's generic error text when the result carries
                        // no message.
                        var message = searchResult.message
                        if (StringUtils.isBlankOrNull(message)) {
                            message = getErrorMessage(activity)
                        }
                        ViewUtils.showToast(activity, message)
                        return
                    }
                } else {
                    return
                }
            }

            // Copies the jobs to a list before cancelling them, then clears the map, so no earlier
            // page load stays tied to the cache being replaced.
            val jobsToCancel = activity.pageJobs.values.toList()
            for (job in jobsToCancel) {
                job.cancel(null)
            }
            activity.pageJobs.clear()
            activity.pendingEpisodes = request
            activity.episodeCache = working
            activity.failedPages.clear()

            SessionStore.sp.edit().putBoolean("episodes_asc", ascending).apply()
            activity.episodeHighlighter.highlight(activity.currentEpisode())
            // Passes the total and a reference to working.episode, so the adapter looks items up
            // in the cache instead of receiving a copied list.
            activity.episodeAdapter.setEpisodes(working.total) { working.getEpisode(it as Int) }
            
            val controls = activity.seasonControls
            val text = activity.getString(2131887640, working.total)
            (controls.episodeCount as TextView).text = text

            activity.refreshEpisodeTileModeUi()
            // Posting to the list view runs the prefetch later on its message queue, after the new
            // data has been submitted.
            activity.binding.rvEpisodes.post(DetailActionRunner(activity, 4))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the toast only while the load key still matches, so an outdated load fails
            // silently.
            if (filter == DetailActivity.contentGuard()) {
                ViewUtils.showToast(activity, getErrorMessage(activity))
            }
        } finally {
            // Runs on every exit, including early returns and cancellation, so the controls are
            // re-enabled on each path.
            val controls = activity.seasonControls
            (controls.sortToggle as LinearLayout).isEnabled = true
            (controls.seasonSelector as LinearLayout).isEnabled = true
        }
    }
}
