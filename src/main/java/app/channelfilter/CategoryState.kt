/*
 * The job loadMoreChannels launches: loads the next page of the chosen providers for the request
 * it was started under.
 */
package app.channelfilter

import kotlinx.coroutines.CoroutineScope

class CategoryState(
    private val fragment: ChannelDirectoryFragment,
    private val groups: List<PagingCursor>,
    private val requestId: Long,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.loadGroupPages(groups, requestId)
    }
}
