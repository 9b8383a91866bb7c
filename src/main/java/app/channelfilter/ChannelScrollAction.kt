/*
 * Builds the callback that runs after the adapter commits a new list: it drops stale requests,
 * scrolls the saved anchor channel back to its offset, then resets loading state and refreshes the
 * view.
 */
package app.channelfilter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

// Restores the previous scroll anchor once the new list has been committed.
fun ChannelDirectoryFragment.scrollingOnSubmitted(
    requestId: Long,
    scrollRequestId: Long,
    scrollChannelId: String?,
    scrollOffset: Int?,
    recycler: FocusSafeRecyclerView,
    layoutManager: GridLayoutManager?,
): () -> Unit {
        return action@{
            if (!isCurrentRequest(requestId) || scrollRequestId != generation) return@action
            // Restoring only while idle avoids fighting a drag or fling in progress.
            if (scrollChannelId != null && scrollOffset != null &&
                recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE
            ) {
                // Ad rows have no channel and never match; if the channel is gone, the scroll
                // position is left alone.
                val targetIndex = channelAdapter.differ.currentList
                    .indexOfFirst { it.channel?.id == scrollChannelId }
                if (targetIndex >= 0) {
                    layoutManager?.scrollToPositionWithOffset(targetIndex, scrollOffset)
                }
            }
            lastRowIndex = -1
            layoutManager?.let { prefetchImages(it) }
            loadingInProgress = false
            updateViewState()
        }
    }
