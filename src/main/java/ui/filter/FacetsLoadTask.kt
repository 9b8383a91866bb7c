/*
 * Fetches genre facets for a genre query; if the view still exists and the selected genre is still
 * that query, it stores the genres and strip and redraws the genre list. A null result changes
 * nothing.
 */
package ui.filter

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

/** Suspending facets fetch; applies the genres and strip when the filter still matches. */
internal class FacetsLoadTask(
    private val fragment: FilterFragment,
    val nextQuery: String,
    val refresh: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val facets = runCatching {
            RemoteRepository.fetchCatalogFacets(
            type = fragment.contentKind(),
            category = nextQuery,
            excludeSelf = false,
        ) }.getOrNull() ?: return
        if (fragment.binding != null && nextQuery == fragment.filters.type) {
            fragment.allData = facets.genres
            fragment.filterStrip = facets.strip
            fragment.updateGenres()
        }
    }
}
