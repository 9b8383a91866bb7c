/*
 * Loads one page of episodes at a given offset, either from a page already in hand or from the
 * remote repository, and merges it into the shared episodeCache. A result is applied only if the
 * cache object, its generation and the activity's load key still match the values captured when
 * the request started. Season mode (the first load) fills the season list and loading UI, while
 * offset mode only refreshes the adapter rows for that page. Failures record the offset in
 * failedPages, and finish always runs last to free the offset's slot in pageJobs and re-render the
 * list.
 */
package app.detail

import androidx.recyclerview.widget.LinearLayoutManager
import app.artwork.MediaUtils
import app.library.LocalizedStrings
import app.library.SessionStore
import app.ui2.getErrorMessage
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.EpisodePage
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.detail.DetailActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun DetailActivity.loadEpisodePage(
    initialPage: EpisodePage?,
    requestHolder: EpisodePagedCache,
    offset: Int,
    seasonMode: Boolean,
    season: Int?,
    ascending: Boolean,
    activeGeneration: Int,
    query: String,
    activeLoadKey: String
) {
    // All three must still match; a replaced cache, a bumped generation or a changed load key each
    // make this result stale.
    fun isCurrent(): Boolean {
        return requestHolder === episodeCache &&
            activeGeneration == episodeCache.generation &&
            activeLoadKey == DetailActivity.contentGuard()
    }

    // Releases this page's job slot and refreshes the list, unless a newer cache or generation took over.
    suspend fun finish() {
        if (requestHolder !== episodeCache || activeGeneration != episodeCache.generation) return
        // The slot is cleared only while it still holds this coroutine's job, so a newer job
        // started for the same offset keeps its entry.
        if (pageJobs[offset] === currentCoroutineContext()[Job]) pageJobs.remove(offset)
        episodeViewInternal()?.post { renderEpisodeList() }
    }

    fun failIfCurrent() {
        if (!isCurrent()) return
        failedPages.add(offset)
        if (seasonMode) {
            episodesLoading = false
            episodesLoaded = false
            loadingText = getErrorMessage(this)
            updateSeasonUi()
        } else {
            // Refreshes at most 20 rows, fewer near the end; for example, total 45 and offset 40
            // refresh 5 rows.
            episodeAdapter.notifyEpisodesChanged(offset, minOf(20, episodeCache.total - offset))
        }
    }
    try {
    // A supplied page is wrapped as a successful result with code 200, so no request is made.
    val result = initialPage?.let { Repo.ContentResult(true, it, 200) }
        ?: RemoteRepository.postWithDefaults(postId, season, ascending, offset, query)
    // If the job was cancelled during the fetch, this throws and the exception is rethrown below.
    currentCoroutineContext().ensureActive()
    if (!isCurrent()) {
        return
    }

    val page = result.value
    // A page sorted in the other direction than the one requested counts as a failure.
    if (!result.ok || page == null || page.order != if (ascending) "asc" else "desc") {
        failedPages.add(offset)
        if (seasonMode) {
            episodesLoading = false
            episodesLoaded = false
            seasonsHidden = result.policyBlocked
            loadingText = result.message.ifBlank { getErrorMessage(this) }
            updateSeasonUi()
        } else {
            episodeAdapter.notifyEpisodesChanged(offset, minOf(20, episodeCache.total - offset))
        }
        return
    }

    // In offset mode, a page from another season, or any page when no season was requested, is
    // marked failed without touching the UI.
    if (!seasonMode && (season == null || page.season != season)) {
        failedPages.add(offset)
        return
    }

    if (!episodeCache.addPage(activeGeneration, page)) {
        // A revision mismatch means the list changed on the server, so the list is reloaded,
        // anchored on the id of the first visible episode, or an empty id if none.
        if (!seasonMode && page.revision != episodeCache.revision) {
            fallbackEpisodeQuery =
                episodeCache.getEpisode(
                    toAdapterPosition(
                        (episodeViewInternal()?.layoutManager as? LinearLayoutManager)
                            ?.findFirstVisibleItemPosition()
                            ?.coerceAtLeast(0)
                            ?: 0
                    )
                )?.id.orEmpty()
            episodesLoading = false
            reloadEpisodes()
            return
        }
        failedPages.add(offset)
        if (seasonMode) {
            episodesLoading = false
            episodesLoaded = false
            loadingText = getErrorMessage(this)
            updateSeasonUi()
        }
        return
    }

    if (seasonMode) {
        seasons = page.seasons.filter { it.count > 0 }
        // Falls back to the first season when the page's season is not among those with episodes.
        selectedSeasonIndex = seasons.indexOfFirst { it.id == page.season }.coerceAtLeast(0)
        episodesLoading = false
        episodesLoaded = true
        loadingText = ""
        seasonsHidden = false
        episodeAdapter.seasonTitle = LocalizedStrings.getString(R.string.nav_episodes) + (post?.title ?: "")
        renderEpisodeList()
        scrollToHighlightedEpisode()
        // When a highlighted episode exists, it is scrolled to by the call above instead.
        if (pendingEpisodeLoad && highlightEpisodeId.isBlank()) scrollToEpisodes()
    } else {
        episodeAdapter.notifyEpisodesChanged(page.offset, page.episodes.size)
    }
    val episodesMode = SessionStore.sp.getString("episodes_mode", "cards") ?: "cards"
    // Preloads up to six episode images at 116×68 dp, except in squares mode.
    if (episodesMode != "squares") {
        MediaUtils.preloadImages(
            this,
            page.episodes.take(6).mapTo(ArrayList()) { it.image },
            dpToPx(116),
            dpToPx(68)
        )
    }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation never marks the page as failed; finish still runs.
        throw error
    } catch (error: Exception) {
        failIfCurrent()
    } finally {
        finish()
    }
}
