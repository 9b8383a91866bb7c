/*
 * Rebuilds the directory's paging cursors for one request and loads their pages. In the combined
 * non-radio view, the main sections load concurrently while the live policy refreshes, and then
 * only enabled extra providers are loaded. The request id is rechecked after every suspension so
 * that a newer request wins.
 */
package app.channelfilter

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.ListScreenBinding
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun ChannelDirectoryFragment.refreshDirectoryJob(requestId: Long, binding: ListScreenBinding) {
    if (!radioMode && sourceKey == "all") {
        // coroutineScope waits for the launched main-section load, even after the early return,
        // before execution reaches the final view update.
        coroutineScope {
            val mainSections = listOf("emperor", "tv").map { collection ->
                PagingCursor(collection).also { providerStates[collection] = it }
            }
            launch {
                loadGroupPages(mainSections, requestId)

            }

            val freshPolicy = RemoteRepository.refreshLiveDirectoryPolicy(force = false)
            if (!isCurrentRequest(requestId)) return@coroutineScope
            directoryPolicy = freshPolicy
            allowedProviders = freshPolicy.enabledExtras
            val extraSections = listOf("ostora.live.v1", "albasha.live.v1")
                .filter { it in allowedProviders }
                .map { collection -> PagingCursor(collection).also { providerStates[collection] = it } }

            loadAttempts--
            loadGroupPages(extraSections, requestId)
        }
    } else {

        if (!radioMode) {
            val freshPolicy = RemoteRepository.refreshLiveDirectoryPolicy(force = false)
            if (!isCurrentRequest(requestId)) return
            directoryPolicy = freshPolicy
            allowedProviders = freshPolicy.enabledExtras
            // A saved source that is no longer offered falls back to "all" and starts a new reload
            // instead of finishing this one.
            if (buildFilterOptions().none { it.value == sourceKey }) {
                sourceKey = "all"
                reloadChannels(force = false)
                return
            }
        }
        if (!isCurrentRequest(requestId)) return
        // Fresh cursors replace any cached ones for the selected sources, but the cursors for all
        // cached sources are loaded.
        collectSourceChannels().forEach { collection -> providerStates[collection] = PagingCursor(collection) }
        loadAttempts--
        loadGroupPages(providerStates.values.toList(), requestId)
    }

    // A superseded request leaves the refresh indicator and view state to the newer request.
    if (!isCurrentRequest(requestId)) return
    (binding.loadingView as SwipeRefreshLayout).isRefreshing = false
    updateViewState()
}
