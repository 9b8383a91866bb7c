/*
 * One page load of the filter screen, launched by FilterFragment.loadPosters. It settles the
 * catalog revision to record (a refresh's source, or else the server's current one), fetches the
 * page for the captured filters and offset, and applies it only while the fragment still expects
 * this load: its view exists, generation and requestId still match operationQueueHead and
 * operationQueue, and the server base (serverKey) is unchanged. A refresh replaces the poster list
 * and later pages append; a restoring load then scrolls the anchor poster back to its offset. A
 * failed load keeps shown posters and offers a retry snackbar, or else shows the error state. The
 * finally block frees loadingMore for the current load and replays a revision that CatalogCallback
 * held in pendingKey meanwhile.
 */
package ui.filter

import androidx.recyclerview.widget.GridLayoutManager
import app.artwork.QueryUtils
import app.artwork.ViewUtils
import app.notifications.CatalogUpdates
import app.ui2.PosterRow
import app.ui2.clearPendingAction
import app.ui2.getErrorMessage
import app.ui2.showDefaultSnackbar
import app.ui2.showError
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CoroutineScope

class PostersLoadTask(
    val refresh: Boolean,
    val source: String,
    private val fragment: FilterFragment,
    val state: FilterState,
    val offset: Int,
    val generation: Long,
    val requestId: Long,
    val serverKey: String,
    val restoring: Boolean,
    val anchorId: String?,
    val anchorOffset: Int?,
    val manager: GridLayoutManager?,
) : suspend (CoroutineScope) -> Unit {

    private fun current(): Boolean = fragment.binding != null && generation == fragment.operationQueueHead &&
        requestId == fragment.operationQueue && serverKey == ServerConfigManager.apiConfig.baseUrl()

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            var revision = if (refresh) QueryUtils.normalizeRevision(source) else fragment.currentKey
            if (refresh && revision.isBlank()) {
                revision = runCatching { RemoteRepository.fetchCatalogRevision() }.getOrDefault("")
            }
            val result = runCatching { RemoteRepository.fetchCatalogPage(fragment.contentKind(), state, offset) }
                .getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else null }
            if (!current()) return
            val binding = fragment.binding!!
            ViewUtils.setVisible(binding.progress, false)
            binding.swipeRefresh.isRefreshing = false
            fragment.obsoleteOffset?.release()
            fragment.obsoleteOffset = null
            val items = result?.value
            if (items == null) {
                fragment.loadError = true
                if (fragment.genreAdapterData.sourceItems.isNotEmpty() && result?.policyBlocked != true) {
                    showDefaultSnackbar(binding.root) { CatalogLoadAction(fragment, refresh, restoring, source).invoke() }
                } else {
                    if (result?.policyBlocked == true) {
                        fragment.observableList.replaceItems(emptyList<Poster>())
                        fragment.genreAdapterData.replacePosters(emptyList())
                    }
                    showError(binding.errorState, result?.message?.ifBlank { null } ?: getErrorMessage(binding.root.context))
                    ViewUtils.setVisible(binding.postersRecycler, false)
                    ViewUtils.setVisible(binding.errorState, true)
                }
                return
            }
            // A page shorter than the server's page size is the last one.
            fragment.reachedEnd = items.size < RemoteRepository.CATALOG_PAGE
            fragment.belowTheFold = offset + items.size
            clearPendingAction(binding.root)
            if (refresh) fragment.observableList.replaceItems(items) else fragment.observableList.appendItems(items)
            fragment.genreAdapterData.replacePosters(fragment.observableList.items.filterIsInstance<Poster>())
            val completed = QueryUtils.normalizeRevision(revision)
            if (completed.isNotEmpty()) {
                fragment.currentKey = completed
                fragment.previousKey = serverKey
                CatalogUpdates.clearPendingRevision(completed)
            }
            if (restoring && anchorId != null && anchorOffset != null) {
                val row = fragment.genreAdapterData.rows.indexOfFirst { it is PosterRow && it.poster.id == anchorId }
                if (row >= 0) manager?.scrollToPositionWithOffset(row, anchorOffset)
            }
            ViewUtils.setVisible(binding.emptyState, fragment.genreAdapterData.sourceItems.isEmpty())
            ViewUtils.setVisible(binding.postersRecycler, fragment.genreAdapterData.sourceItems.isNotEmpty())
        } finally {
            // Only the current load frees loadingMore, so an older load finishing cannot clear a
            // newer one's flag.
            if (generation == fragment.operationQueueHead && requestId == fragment.operationQueue) {
                fragment.loadingMore = false
                val pending = fragment.pendingKey
                fragment.pendingKey = null
                if (pending != null && fragment.binding != null && fragment.isAdded) {
                    fragment.view?.post { CatalogCallback(fragment, 2).invoke(pending) }
                }
            }
        }
    }
}
