/*
 * Fetches the trending list and applies it only if the session generation, API key and activity
 * are unchanged and alive. If the query is blank and the callback's version still equals the
 * activity's search version, it redraws suggestions and requests a pre-draw through the guard.
 * Otherwise the result only updates the trending posters. A stale job just releases the guard.
 */
package app.home.adapter

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.library.SessionStore
import app.ui2.ContentLifecycleGuard
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.search.SearchActivity
import java.util.concurrent.CancellationException

private suspend fun searchRefreshJob(
    sessionId: Long,
    apiKey: String,
    activity: SearchActivity,
    callback: Pair<Long, ContentLifecycleGuard>?
) {
    // A failed fetch becomes a not-ok ListResult, so the checks below still run and a live screen
    // still clears its refresh indicator.
    val result = try {
        RemoteRepository.fetchHotResult()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Repo.ListResult<Poster>(false)
    }
    if (sessionId == SessionStore.sessionGeneration &&
        apiKey == ServerConfigManager.apiConfig.currentKey() &&
        !activity.isFinishing &&
        !activity.isDestroyed
    ) {
        if (activity.currentQuery.isBlank() &&
            callback != null &&
            callback.first == activity.searchVersion
        ) {
            if (result.ok) {
                activity.trendingPosters = result.items
            }
            // The suggestions are redrawn even when the fetch failed, using the trending posters
            // already held.
            activity.showSuggestions(false)
            callback.second.requestPreDraw()
        } else if (result.ok) {
            activity.trendingPosters = result.items
        }
        activity.findViewById<ViewGroup>(android.R.id.content)?.let { root ->
            root.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.isRefreshing = false
        }
    } else {
        // The release happens only when the guard exists and the screen is stale.
        callback?.second?.release()
    }
}
