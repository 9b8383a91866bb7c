/*
 * Runs one page load for the filter screen. It resolves the revision to record, fetches a page of
 * the filtered catalog, and, if the fragment still expects this load, updates the poster and genre
 * lists, the error, empty and list views, and the page cursor. loadId and sequence must still
 * match generation and requestId, so a newer load makes older results be discarded. The finally
 * block clears the loading flag for the current load and replays any revision CatalogCallback
 * stored in lastQuery meanwhile.
 */
package ui.filter

import androidx.recyclerview.widget.GridLayoutManager
import app.artwork.QueryUtils
import app.artwork.ViewUtils
import app.notifications.CatalogUpdates
import app.task2.TaskRunnable
import app.ui2.SnackbarHelper
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CoroutineScope

/** Suspending page-load step: fetches one catalog page and applies it to the fragment's lists and views. */
internal class ContentLoadTask(
    val refresh: Boolean,
    val query: String?,
    private val fragment: FilterFragment,
    val filterState: FilterState,
    val page: Int,
    val loadId: Long,
    val sequence: Long,
    val revision: String,
    val isGrid: Boolean,
    val scrollItemId: String?,
    val scrollPosition: Int?,
    val layoutManager: GridLayoutManager?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // On refresh, a blank normalized query falls back to the server's current revision; if
            // that fetch fails it stays blank, and no revision is recorded at the end.
            var nextQuery = if (refresh) QueryUtils.normalizeRevision(query) else fragment.searchText
            if (refresh && nextQuery.isBlank()) {
                nextQuery = runCatching { RemoteRepository.fetchCatalogRevision() }.getOrDefault("")
            }
            val result = RemoteRepository.fetchFilteredCatalog(
                kind = fragment.contentType,
                format = filterState.formats,
                year = filterState.years,
                quarter = filterState.quarters,
                items = filterState.items,
                page = page,
                anime = fragment.anime,
                genre = filterState.genre,
                strip = filterState.strip,
                inPlaylist = filterState.inPlaylist,
                orderBy = filterState.orderBy,
                sort = filterState.sort,
                filters = filterState,
            )
            @Suppress("UNCHECKED_CAST")
            val items = result.value as List<*>?
            if (fragment.binding == null || loadId != fragment.generation || sequence != fragment.requestId || revision != ServerConfigManager.apiConfig.defaultValue()) {
                return
            }
            ViewUtils.setVisible(fragment.binding!!.progressBar, false)
            fragment.binding!!.swipeRefresh.isRefreshing = false
            if (items == null) {
                // A policy block empties both lists and hides the empty view, and the error view
                // below is then shown.
                if (result.policyBlocked) {
                    fragment.posterAdapterData.replaceItems(emptyList())
                    fragment.genreAdapterData.replacePosters(emptyList())
                    SnackbarHelper.clearPendingAction(fragment.binding!!.root)
                    ViewUtils.setVisible(fragment.binding!!.emptyView, false)
                }
                // When posters are already shown and nothing blocked the load, they are kept and a
                // retry snackbar is offered instead of the error view.
                if (fragment.genreAdapterData.sourceItems.isNotEmpty() && !result.policyBlocked) {
                    fragment.pendingRefresh = true
                    SnackbarHelper.showSnackbar(
                        view = fragment.binding!!.root,
                        message = fragment.getString(if (refresh) R.string.msg_failed_refresh else R.string.msg_failed_load),
                        onAction = CatalogLoadAction(fragment, refresh, isGrid, nextQuery),
                    )
                } else {
                    SnackbarHelper.showError(
                        fragment.binding!!.errorView,
                        result.message.ifBlank { SnackbarHelper.getErrorMessage(fragment.binding!!.root.context) },
                    )
                    ViewUtils.setVisible(fragment.binding!!.recyclerView, false)
                    ViewUtils.setVisible(fragment.binding!!.errorView, true)
                }
                fragment.loadingHandle?.release()
                return
            }
            // A page shorter than 30 items marks the end: 12 items stop paging, while exactly 30
            // allow another request.
            fragment.reachedEnd = items.size < 30
            SnackbarHelper.clearPendingAction(fragment.binding!!.root)
            fragment.page = page + 1
            // A grid refresh updates items in place, a plain refresh replaces them, and later
            // pages append.
            if (refresh && isGrid) {
                fragment.posterAdapterData.updateItems(items, fragment.reachedEnd)
            } else if (refresh) {
                fragment.posterAdapterData.replaceItems(items)
            } else {
                fragment.posterAdapterData.appendItems(items, fragment.reachedEnd)
            }
            fragment.genreAdapterData.replacePosters(fragment.posterAdapterData.items)
            val completedSearch = QueryUtils.normalizeRevision(nextQuery)
            // searchText and sortText advance only when a revision is known; CatalogCallback and
            // the finally block compare against them.
            if (completedSearch.isNotEmpty()) {
                fragment.searchText = completedSearch
                fragment.sortText = revision
                CatalogUpdates.clearPendingRevision(completedSearch)
            }
            // Posted to run after this update; ScrollToItemTask repeats the staleness check
            // itself.
            if ((isGrid || !refresh) && scrollItemId != null && scrollPosition != null) {
                fragment.binding!!.recyclerView.post(
                    ScrollToItemTask(
                        fragment = fragment,
                        loadId = loadId,
                        sequence = sequence,
                        itemId = scrollItemId,
                        layoutManager = layoutManager,
                        position = scrollPosition,
                    ),
                )
            }
            ViewUtils.setVisible(fragment.binding!!.emptyView, fragment.genreAdapterData.sourceItems.isEmpty())
            ViewUtils.setVisible(fragment.binding!!.recyclerView, fragment.genreAdapterData.sourceItems.isNotEmpty())
            fragment.loadingHandle?.requestPreDraw()
        } finally {
            // Only the current load releases loading, so an older load finishing cannot clear a
            // newer load's flag.
            if (loadId == fragment.generation && sequence == fragment.requestId) {
                fragment.loading = false
                val pending = fragment.lastQuery
                fragment.lastQuery = null
                // The stored revision is replayed only when it passes the same test
                // CatalogCallback uses against the values just recorded.
                if (pending != null && fragment.binding != null && fragment.isAdded &&
                    (fragment.sortText != ServerConfigManager.apiConfig.defaultValue() || QueryUtils.isNewRevision(fragment.searchText, pending))
                ) {
                    fragment.view?.post(
                        TaskRunnable(
                            fragment,
                            loadId = loadId,
                            sequence = sequence,
                            query = pending,
                        ),
                    )
                }
            }
        }
    }
}
