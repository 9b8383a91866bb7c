/*
 * Appends the next page of channel posters to one home section, fetching it from ChannelRepository
 * on the IO dispatcher. PagerState carries the page number, the set of visited ids and the ready
 * and loading flags across calls. The guard and serial discard a page whose request has since been
 * superseded.
 */
package app.home

import app.home.util.HomeUtils
import app.library.SessionStore
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.appendHomePosters(
    state: PagerState,
    guard: HomeRequestGuard,
    viewModel: HomeFragment,
    serial: Long,
    section: HomeSection,
    scope: String,
    panel: String,
    authToken: String,
    sectionKey: String
) {
    try {
        val page = state.page
        val posters = withContext(Dispatchers.IO) {
            ChannelRepository.loadChannels(scope, panel, authToken, page)
        }
        // The fetched page is dropped without advancing any state if the request id, session,
        // cache key, auth, view or refresh token changed while it loaded.
        if (!guard.matches(
                viewModel.requestId,
                SessionStore.sessionGeneration,
                HomeFragment.panelCacheKey(),
                ServerConfigManager.apiConfig.authToken(),
                viewModel.binding != null
            ) ||
            serial != viewModel.refreshToken
        ) {
            return
        }

        // Duplicate and blank ids drop out because visited.add returns false for an id already
        // seen. A null response returns with the page unchanged.
        val fresh = posters?.filter { it.id.isNotBlank() && state.visited.add(it.id) } ?: return
        // An empty response marks the pager ready and leaves the page number where it was.
        if (posters.isEmpty()) {
            state.ready = true
            return
        }
        state.page = page + 1

        // A page that held only repeats or blank ids still advances the page. It triggers a
        // prefetch instead of rebuilding the sections.
        if (fresh.isEmpty()) {
            state.loading = false
            viewModel.prefetchPosters(section)
            return
        }

        val updatedSections = viewModel.sections.map { homeSection ->
            if (HomeUtils.sectionKey(homeSection) == sectionKey) {
                homeSection.copySection().apply {
                    this.posters.addAll(fresh)
                }
            } else {
                homeSection
            }
        }
        viewModel.sections = updatedSections
        if (viewModel.binding != null) {
            viewModel.sectionAdapter.setSections(viewModel.buildSections(updatedSections))
        }
    } finally {
        // Runs on every exit, including the early returns and a thrown exception, so loading is
        // never left set.
        state.loading = false
    }
}
