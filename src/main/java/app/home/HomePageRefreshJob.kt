/*
 * Fetches one home page after a short delay and, if the request is still current, either marks the
 * page cache stale with a one-minute back-off or merges the fresh sections into the fragment and
 * redraws. Failures other than cancellation take the same stale path.
 */
package app.home

import android.os.SystemClock
import app.artwork.ViewUtils
import app.home.util.HomeUtils
import app.library.SessionStore
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeFragment.refreshHomePage(
    pageIndex: Int,
    cursor: Int?,
    contentRevision: String,
    request: Long,
    refreshPolicy: HomeRequestGuard,
    state: HomeViewModel,
    startTime: Long
) {
    try {
        delay(120L)
        // A non-null cursor forces a network fetch; otherwise the cached page may be returned.
        var fresh = RemoteRepository.fetchHomeSectionsAt(pageIndex, cursor != null)
        // A cached page whose revision differs from the known one is fetched again, bypassing the cache.
        if (fresh.ok && fresh.fromCache && contentRevision.isNotEmpty() && fresh.contentRevision != contentRevision) {
            fresh = RemoteRepository.fetchHomeSectionsAt(pageIndex, true)
        }
        // The session, panel key, API config or view may have changed while suspended; any
        // mismatch drops the result silently.
        if (request != requestId || !refreshPolicy.matches(
                requestId,
                SessionStore.sessionGeneration,
                HomeFragment.panelCacheKey(),
                ServerConfigManager.getActiveBaseUrl(),
                binding != null
            )
        ) return
        if (!fresh.ok) {
            state.pageCache.stale = true
            // 60000 ms of elapsedRealtime: at 5000 the next refresh is allowed from 65000.
            nextRefreshAt = SystemClock.elapsedRealtime() + 60000L
            updateEmptyState()
            return
        }
        // Also reached after the forced refetch, so a revision that still differs is kept in
        // pendingTarget rather than shown.
        if (contentRevision.isNotEmpty() && fresh.contentRevision != contentRevision) {
            state.pageCache.stale = true
            nextRefreshAt = SystemClock.elapsedRealtime() + 60000L
            pendingTarget = fresh.contentRevision
            return
        }
        // With a cursor the page always applies; without one pageCache.accept decides.
        if (cursor != null || state.pageCache.accept(pageIndex, fresh.contentRevision, fresh.nextOffset)) {
            this.state?.selectedPage = state.pageCache.currentOffset()
            // Built from the fresh sections alone, before merging.
            val nextSeen = fresh.sections.associate { HomeUtils.sectionKey(it) to it.posters.map(Poster::id).toSet() }
            val merged = mergeSections(sections, fresh.sections)
            seenPosterIds.putAll(nextSeen)
            sectionRequest.update(pageIndex, fresh.contentRevision, fresh.sections)
            sections = state.layoutManifest?.let { HomeUtils.mergeSections(sections, merged, pageIndex, it) }
                ?: sectionRequest.merge(sections, merged)
            refreshToken++
            posterStates.clear()
            refreshBlockStamps(pageIndex)
            launchSectionFetch()
            nextRefreshAt = 0L
            sectionAdapter.setSections(buildSections(sections))
            ViewUtils.setVisible(binding!!.recyclerView, true)
            loadChannels(false)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of counting as a failure.
        throw e
    } catch (e: Exception) {
        if (request == requestId && refreshPolicy.matches(
                requestId,
                SessionStore.sessionGeneration,
                HomeFragment.panelCacheKey(),
                ServerConfigManager.getActiveBaseUrl(),
                binding != null
            )
        ) {
            state.pageCache.stale = true
            nextRefreshAt = SystemClock.elapsedRealtime() + 60000L
            updateEmptyState()
        }
    } finally {
        // Runs on every exit, including early returns and cancellation.
        onTicketResult(startTime, request)
    }
}
