/*
 * Receives the outcome of a search request and, when it is still relevant, publishes the items
 * into SearchActivity's result fields and redraws. The ok flag is always written to resultFlag
 * first, so the caller learns whether the request succeeded even when the results are discarded.
 */
package app.home.adapter

import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import app.ui2.ContentLifecycleGuard
import com.garvenix.orgs.data.remote.Repo.ListResult
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.search.SearchActivity
import kotlin.jvm.internal.Ref

class ResultsHandler(
    val resultFlag: Ref.BooleanRef,
    val isRetry: Boolean,
    val activity: SearchActivity,
    val query: String,
    val queryHolder: Pair<Long, ContentLifecycleGuard>,
    val requestId: Long,
    val currentQuery: String,
    val holder1: Pair<Long, ContentLifecycleGuard>
) : (ListResult) -> Unit {
    override fun invoke(result: ListResult) {
        val value = result
        resultFlag.element = value.ok
        // Results are applied only while query, search version, session and server are still current.
        if (!isRetry && value.ok && value.items.isNotEmpty() && activity.currentQuery == query &&
            queryHolder.first == activity.searchVersion && requestId == SessionStore.sessionGeneration &&
            currentQuery == ServerConfigManager.resolvedApiConfig.resolvedBaseUrl() &&
            !activity.isFinishing && !activity.isDestroyed &&
            !GuardController.active && !UpdateGate.active
        ) {
            // A new query resets the filter to the first tab; repeating the same submitted query
            // keeps the chosen filter.
            if (activity.submittedQuery != query) activity.filterType = 0
            activity.submittedQuery = query
            activity.lastSearchKey = holder1
            val list = value.items
            activity.searchResults = list
            activity.channelResults = emptyList()
            // Suggestion titles come from the results, skipping items with no title, and are
            // capped at the first 40.
            activity.suggestionTitles = list.mapNotNull {
                SearchActivity.suggestionTitle(it)
            }.take(40)
            activity.showResults(query, false)
            // The pre-draw request follows showResults, once the new results are in place.
            queryHolder.second.requestPreDraw()
        }
    }
}
