/*
 * Fetches home sections and renders them into the fragment's RecyclerView. For load-more requests
 * it may also fetch one extra page at a cached offset. After each suspending fetch it checks the
 * lifecycle ticket and the request guard (epoch, session generation, panel cache key, base URL and
 * pending-session state), and returns silently if either no longer matches. On success it merges
 * sections into rows, stores them in the offset cache, submits them to the adapter and restores
 * the scroll anchor. On failure it marks the cache entry stale, sets refreshTime one minute ahead
 * and defers an error.
 */
package app.home

import android.os.SystemClock
import androidx.recyclerview.widget.LinearLayoutManager
import app.home.util.HomeUtils
import app.notifications.CatalogUpdates
import app.runtime.RuntimeHooks
import app.library.SessionStore
import app.library.UpdateGate
import app.artwork.QueryUtils
import app.util.ViewUtils
import app.solmetor.LifecycleTarget
import com.garvenix.orgs.data.remote.Repo.HomePage
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.concurrent.CancellationException

internal suspend fun HomeFragment.loadHomePageCoroutine(
    forceRefresh: Boolean,
    isSwipe: Boolean,
    request: HomeRequestGuard,
    isLoadMore: Boolean,
    loadMoreSection: String,
    requestId: Long,
    target: LifecycleTarget
) {
    RuntimeHooks.onCoroutineStep()
    try {
        // A swipe forces a refresh exactly as forceRefresh does.
        val result = RemoteRepository.fetchHomeSections(forceRefresh || isSwipe)
        val freshSections = result.sections
        // The fragment may have moved on while the fetch was suspended, so stale results are
        // dropped before any view state is touched.
        if (!ticketManager.isActive(target)) return
        if (!request.matches(requestEpoch, SessionStore.sessionGeneration, HomeFragment.panelCacheKey(), ServerConfigManager.getActiveBaseUrl(), pendingSession != null)) return

        binding.swipeRefresh.isRefreshing = false

        // Only a successful, non-empty response clears the gate; while it stays active the
        // sections are cleared and nothing renders.
        if (result.ok && freshSections.isNotEmpty()) {
            UpdateGate.clear()
        }

        if (UpdateGate.isActive()) {
            contentGuard?.release()
            clearSections()
            return
        }

        if (result.ok) {
            val hadRows = adapter.rowCount() > 0

            val nextContentRevision = QueryUtils.contentRevision(result.contentRevision)

            val manifest = result.layoutManifest
            // A null manifest never counts as a layout change; only a manifest that differs from
            // the stored one does.
            val serverChangedLayout = manifest != null && manifest != viewModel?.layoutManifest

            val visibleSections = if (manifest != null) {
                HomeUtils.filterSectionsByManifest(manifest, sectionList())
            } else {
                sectionList()
            }

            val layoutCache = homeLayoutCache()
            val blocks = manifest?.blocks
            // Manifest block offsets take precedence over the offsets carried on the result.
            val blockOffsets = if (blocks != null) blocks.associate { it.id to it.offset } else result.blockOffsets
            val offsetCache = layoutCache.withBlockOffsets(blockOffsets)
            // Only load-more requests get an offset. The cached offset is tried first;
            // result.nextOffset is the fallback only when the fresh fetch returned no sections.
            val nextLoadMoreOffset = if (isLoadMore) {
                offsetCache.getOffset(nextContentRevision, layoutCacheKey(), true)
                    ?: if (freshSections.isEmpty()) result.nextOffset else null
            } else {
                null
            }

            val unchangedReload = isLoadMore && !isSwipe && !serverChangedLayout && sectionList().none { it.loadingItems }
            val sameSection = loadedSection == loadMoreSection
            val before = appliedRevision()
            // Nothing new to render: only the pending revision is cleared.
            if (!unchangedReload || !result.ok || !hadRows || !sameSection ||
                QueryUtils.contentRevision(nextContentRevision).isEmpty() ||
                !QueryUtils.isSameRevision(before, nextContentRevision) || nextLoadMoreOffset != null
            ) {
                // The extra page is fetched with forcing enabled, and only when an offset exists.
                val page: HomePage? = if (nextLoadMoreOffset != null) {
                    RemoteRepository.fetchHomeSectionsAt(nextLoadMoreOffset, true)
                } else {
                    null
                }

                // Repeated because the second fetch suspended again.
                if (!ticketManager.isActive(target)) return
                if (!request.matches(requestEpoch, SessionStore.sessionGeneration, HomeFragment.panelCacheKey(), ServerConfigManager.getActiveBaseUrl(), pendingSession != null)) return

                // Example: the first page has revision r1 and the extra page reports r2, so
                // complete is false, the extra sections are discarded and refreshTime is set 60
                // seconds ahead.
                val complete = nextLoadMoreOffset == null || (page != null && page.ok && nextContentRevision.isNotEmpty() &&
                    QueryUtils.contentRevision(page.contentRevision) == nextContentRevision)
                val moreSections = if (page != null && complete) page.sections else null
                refreshTime = if (complete) 0L else SystemClock.elapsedRealtime() + (60L * 1000L)

                val manager = binding.recyclerView.layoutManager as? LinearLayoutManager
                // The position stays at -1 when there is no LinearLayoutManager.
                var anchorPosition = manager?.Q0() ?: -1
                // A keyless row at the anchor shifts the anchor one position down.
                if (anchorPosition >= 0 && adapter.keyAt(anchorPosition) == null) {
                    anchorPosition++
                }
                // A key is captured only for load-more, so anchor restoration below happens only
                // for load-more.
                val anchorKey = if (isLoadMore) adapter.keyAt(anchorPosition) else null
                val anchorView = manager?.q(anchorPosition)
                val anchorOffset = if (anchorView != null) anchorView.top - binding.recyclerView.paddingTop else null

                // Only first-page sections count as previous keys; extra-page sections are
                // excluded.
                val previousKeys = freshSections.map { HomeUtils.sectionKey(it) }.toSet()
                val combined = freshSections + (moreSections ?: emptyList())
                val posterIds = combined.associate { section ->
                    HomeUtils.sectionKey(section) to section.posters.map { it.id }.toSet()
                }
                var merged = combined
                // Merging with existing sections happens only when rows were already shown.
                if (hadRows) {
                    merged = mergeWithExisting(visibleSections, merged)
                }
                // The merged list is split back by the fresh count, e.g. 3 fresh plus 2 extra
                // gives firstPage of 3 and morePage of 2.
                val firstPage = merged.take(freshSections.size)
                val morePage = if (moreSections != null) merged.drop(freshSections.size) else null
                // With a manifest, the first page is applied at offset 0 and the extra page at
                // nextLoadMoreOffset; without one, the offset cache merges both.
                var rows = if (manifest != null) {
                    HomeUtils.applyManifest(visibleSections, firstPage, 0, manifest)
                } else {
                    offsetCache.mergeRows(visibleSections, firstPage, morePage, nextLoadMoreOffset, blockPositions())
                }
                if (manifest != null && morePage != null && nextLoadMoreOffset != null) {
                    rows = HomeUtils.applyManifest(rows, morePage, nextLoadMoreOffset, manifest)
                }

                updateKnownSectionKeys(previousKeys)
                posterIdsBySection().putAll(posterIds)
                // The revision is tagged on both cached pages so later lookups by revision can
                // find them.
                offsetCache.storeSections(0, nextContentRevision, freshSections)
                if (nextLoadMoreOffset != null && morePage != null) {
                    offsetCache.storeSections(nextLoadMoreOffset, nextContentRevision, moreSections ?: emptyList())
                }
                if (manifest != null) {
                    viewModel?.layoutManifest = manifest
                }
                applyLayoutCache(offsetCache)
                updateRows(rows)
                storeRenderCount(renderCount() + 1L)
                // The saved offset is restored for the same section only when the server layout is
                // unchanged.
                applyPendingOffset(
                    viewModel?.cacheEntry?.restoreOffset(
                        nextContentRevision,
                        result.nextOffset,
                        loadedSection == loadMoreSection && !serverChangedLayout
                    )
                )
                // Offset 0 is always marked; the load-more offset is marked only when the extra
                // page was accepted.
                markLoadedOffset(0)
                if (nextLoadMoreOffset != null && complete) {
                    markLoadedOffset(nextLoadMoreOffset)
                }
                onSectionsApplied()
                // Both branches submit rows; onFirstRender runs only when nothing was shown
                // before.
                if (!hadRows) {
                    adapter.submitRows(buildRows(rows))
                    onFirstRender(rows)
                } else {
                    adapter.submitRows(buildRows(rows))
                }
                pendingLoads().clear()
                setPagingActive(false)

                // The revision is persisted only for a complete, successful, non-empty load, so a
                // partial load keeps the previous revision.
                if (result.ok && complete && nextContentRevision.isNotEmpty()) {
                    rememberRevision(nextContentRevision)
                    rememberSection(loadMoreSection)
                    RemoteRepository.saveContentRevision(nextContentRevision)
                    CatalogUpdates.clearPendingRevision(nextContentRevision)
                }

                if (anchorKey != null && anchorOffset != null) {
                    // Posted so restoreAnchor runs after the current message, once the rows have
                    // been submitted.
                    binding.recyclerView.post { restoreAnchor(requestId, anchorKey, manager, anchorOffset) }
                }
                ViewUtils.setVisible(binding.recyclerView, true)
                ViewUtils.setVisible(binding.placeholderLayout, false)
                if (shouldRestoreFocus()) {
                    restoreFocus()
                }
                contentGuard?.markLoaded()
                binding.recyclerView.post { onHomeRendered(requestId, complete) }
            } else {
                CatalogUpdates.clearPendingRevision(nextContentRevision)
            }
        } else {
            // A failed result leaves the current rows in place, marks the cache entry stale and
            // pushes refreshTime one minute ahead.
            contentGuard?.release()
            viewModel?.cacheEntry?.let { it.stale = true }
            refreshTime = SystemClock.elapsedRealtime() + (60L * 1000L)
            showErrorLater()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        // Errors are surfaced only while this request is still current.
        if (ticketManager.isActive(target) &&
            request.matches(requestEpoch, SessionStore.sessionGeneration, HomeFragment.panelCacheKey(), ServerConfigManager.getActiveBaseUrl(), pendingSession != null)
        ) {
            viewModel?.cacheEntry?.let { it.stale = true }
            refreshTime = SystemClock.elapsedRealtime() + (60L * 1000L)
            showErrorLater()
            contentGuard?.release()
        }
    } finally {
        // Runs on every exit, including the early returns and cancellation.
        onTicketResult(requestId, target)
    }
}
