/*
 * Builds a detail-page request from the activity's selected season, the stored episode order
 * (ascending by default) and a query that prefers the highlighted episode id over the fallback
 * query. Any throwable becomes a null result.
 */
package app.detail

import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.detail.DetailActivity

internal suspend fun DetailActivity.loadDetailPage(): Repo.DetailPageResult? {
    return try {
    val safePostId = postId
    val currentSeasons = seasons
    // Yields null when seasonIndex is outside the current season list.
    val selectedSeason = currentSeasons.getOrNull(selectedSeasonIndex)?.id
    val selectedOrder = SessionStore.sp.getBoolean("episodes_asc", true)
    val selectedQuery = if (highlightEpisodeId.isBlank()) fallbackEpisodeQuery else highlightEpisodeId

    RemoteRepository.getDetailPage(
        postId = safePostId,
        season = selectedSeason,
        ascending = selectedOrder,
        query = selectedQuery
    )
    } catch (error: Throwable) {
        null
    }
}
