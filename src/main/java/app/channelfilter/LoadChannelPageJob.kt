/*
 * Fetches the next page for one paging cursor under a shared mutex. If the request is still
 * current, it merges the result into the cursor and then either schedules another load or
 * refreshes the view.
 */
package app.channelfilter

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.ChannelPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ChannelDirectoryFragment.loadChannelPageJob(
    source: PagingCursor, mutex: Mutex, requestId: Long, country: String?, category: String?,
) {
    // No further page to fetch for this source.
    val offset = source.next ?: return
    // A 60-second timeout or any non-cancellation exception becomes a page with ok false.
    val result = mutex.withLock {
        try {
            withTimeoutOrNull(60_000L) {
                RemoteRepository.fetchChannelPage(source.source, category, country, offset)
            } ?: ChannelPage(
                false
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of recording a failed page.
            throw error
        } catch (error: Exception) {

            ChannelPage(false)
        }
    }
    if (!isCurrentRequest(requestId)) return
    source.loading = false
    source.failed = !result.ok
    if (result.ok) {
        source.initialized = true
        source.next = result.nextOffset
        source.countries = result.countries
        channelsByGroup[source.source] = result.categories
        val existingIds = source.items.mapTo(HashSet()) { it.id }
        // existingIds.add returns false for ids already in the cursor or repeated within this
        // page, so those items are skipped.
        source.items.addAll(result.items.filter { existingIds.add(it.id) })
    }
    // Another load runs only while channels is non-empty and the countdown hasn't reached zero.
    loadAttempts--
    if (channels.isNotEmpty() && loadAttempts != 0) rebuildVisibleChannels() else updateViewState()
}
