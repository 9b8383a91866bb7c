/*
 * Loads the next page of each given cursor, at most two at a time (the fragment's loadSemaphore),
 * with the filters of the current mode; each page goes through loadChannelPageJob. Once all are
 * in and the request still holds, the rows are rebuilt.
 */
package app.channelfilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withPermit

class GroupPagesLoader(
    private val fragment: ChannelDirectoryFragment,
    private val groups: List<PagingCursor>,
    private val requestId: Long,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val selection = fragment.currentFilters()
        val mutex = Mutex()
        val jobs = groups.map { group ->
            group.loading = true
            scope.launch {
                fragment.loadSemaphore.withPermit {
                    fragment.loadChannelPageJob(group, mutex, requestId, selection.country, selection.category)
                }
            }
        }
        jobs.forEach { it.join() }
        if (fragment.isCurrentRequest(requestId)) fragment.rebuildVisibleChannels()
    }
}
