/*
 * Suspend lambda for a coroutine launch that calls runSearchWithDefaults with the captured query
 * and voice flag; the scope is unused.
 */
package app.home.adapter

import com.garvenix.orgs.ui.search.SearchActivity
import kotlinx.coroutines.CoroutineScope

class SearchCoroutine(
    val activity: SearchActivity,
    val query: String,
    val voiceInput: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.performSearch(query, preserveCurrentResults = voiceInput)
    }
}
