/*
 * Routes one adapter callback value back into FilterFragment, with kind choosing the branch: 0
 * opens a poster, 1 applies a new filter state and reloads, and any other kind treats the value as
 * a catalog revision string. The revision branch reads and writes the fragment's shared load state
 * (searchText, sortText, loading, lastQuery), which ContentLoadTask consumes when its load
 * finishes.
 */
package ui.filter

import app.artwork.QueryUtils
import app.jobs.ActivityLauncher
import app.notifications.CatalogUpdates
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.ServerConfigManager

/** Adapter callbacks so poster clicks, filter changes and catalog revisions route back to the fragment. The
 * [kind] tag selects which (Poster / FilterState / String) value the lambda receives. */
class CatalogCallback(
    private val fragment: FilterFragment,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        with(fragment) {
            when (kind) {
                0 -> ActivityLauncher.openPoster(requireContext(), value as Poster)
                1 -> {
                    val f = value as FilterState
                    // Compared before filters is overwritten, so facets reload only when the type
                    // changed; changing only the genres skips that fetch.
                    val refreshGenres = filters.type != f.type
                    filters = f
                    updateGenres()
                    loadPosters(refresh = true)
                    if (refreshGenres) loadList(false)
                }
                else -> {
                    val query = value as String
                    // With no binding or once detached, the pending revision is cleared and
                    // nothing is loaded.
                    if (binding == null || !isAdded) {
                        CatalogUpdates.clearPendingRevision(searchText)
                        return
                    }
                    // Reload when the server config changed or the revision is new; otherwise just clear it.
                    // While a load is running, the revision is kept for when it finishes.
                    val needsRefresh = (sortText != ServerConfigManager.apiConfig.defaultValue()) || QueryUtils.isNewRevision(searchText, query)
                    if (!needsRefresh) {
                        CatalogUpdates.clearPendingRevision(searchText)
                    } else if (loading) {
                        lastQuery = query
                    } else {
                        loadList(refresh = true)
                        loadPosters(refresh = true, keepVisible = true, restoring = true, source = query)
                    }
                }
            }
        }
    }
}
