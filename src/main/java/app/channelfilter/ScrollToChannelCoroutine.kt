/*
 * Filters channels off the main thread and records the top visible channel and its offset below
 * the padding. It then submits the filtered list with a callback that scrolls that channel back to
 * the same offset.
 */
package app.channelfilter

import androidx.recyclerview.widget.GridLayoutManager

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.LiveDirectoryPolicy
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChannelDirectoryFragment.scrollToChannelVisible(
    requestId: Long,
    scrollRequestId: Long,
    recycler: FocusSafeRecyclerView,
    channels: ArrayList<Channel>,
    extras: List<*>,
    isCacheBacked: Boolean,
    liveDirectoryPolicy: LiveDirectoryPolicy,
) {
    val visibleChannels: List<Channel> = withContext(Dispatchers.Default) {
        filterChannels(channels, extras, isCacheBacked, liveDirectoryPolicy)
    }
    // Filtering suspends, so a newer request may have started meanwhile, and its result must not
    // be overwritten.
    if (!isCurrentRequest(requestId) || scrollRequestId != generation) return
    // Remember the first visible channel and its offset so the position survives the list update.
    val layoutManager = recycler.layoutManager as? GridLayoutManager
    val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: -1
    // Position 0, no visible item, or an ad row gives no anchor, so the list is not scrolled
    // afterwards.
    val anchorId = if (firstVisible > 0) channelAdapter.getChannel(firstVisible)?.id else null
    val anchorView = layoutManager?.findViewByPosition(firstVisible)
    val anchorOffset = if (layoutManager != null && anchorView != null) {
        // For example, a top of 40 with padding 16 gives an offset of 24.
        anchorView.top - recycler.paddingTop
    } else null
    this.channels = visibleChannels
    val onCommitted = scrollingOnSubmitted(
        requestId,
        scrollRequestId,
        anchorId,
        anchorOffset,
        recycler,
        layoutManager,
    )
    channelAdapter.submitChannels(visibleChannels, onCommitted)
}
