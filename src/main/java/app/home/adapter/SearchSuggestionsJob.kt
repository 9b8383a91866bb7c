/*
 * Shows up to six matching suggestion titles under a header, then waits 240 ms and runs the full
 * search.
 */
package app.home.adapter

import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.search.SearchActivity
import java.util.LinkedHashSet
import kotlinx.coroutines.delay

internal suspend fun searchSuggestionsJob(activity: SearchActivity, query: String) {
    // The LinkedHashSet drops duplicates and keeps first-seen order, so history comes before
    // trending titles, and trending titles before stored suggestion titles.
    LinkedHashSet<String>().apply {
        SessionStore.getRecentSearches().forEach { title -> add(title) }
        activity.trendingPosters.forEach { poster ->
            SearchActivity.displayTitleOrNull(poster)?.let(::add)
        }
        activity.suggestionTitles.forEach(::add)
    }.filter { option ->
        option.contains(query, ignoreCase = true)
    }.take(6).takeIf(List<String>::isNotEmpty)?.let { suggestions ->
        activity.adapter.query = query
        // Only the first suggestion gets true as its second argument.
        val combinedItems = listOf(
            Header(text = activity.getString(R.string.search_suggestions), action = null, actionKey = null)
        ) + suggestions.mapIndexed { index, suggestion ->
            Suggestion(suggestion, index == 0)
        }
        activity.submitItems(combinedItems, release = true, scrollToTop = false)
    }
    // This step runs even when nothing matched, because the delay and the search sit outside the
    // let block.
    delay(240L)
    activity.performSearch(query)
}
