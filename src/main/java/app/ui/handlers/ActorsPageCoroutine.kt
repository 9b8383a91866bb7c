/*
 * Fetches one page of actors and appends it to the list, or replaces the list when reset is set.
 * Progress, footer, the loading flag and the refresh spinner are reset before the result is
 * checked, so they clear on success and failure alike. page, pageCount and endReached carry the
 * paging state between calls.
 */
package app.ui.handlers

import android.view.ViewGroup
import app.ui2.showError
import app.ui2.showDefaultSnackbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.ui2.ItemDiffCallback
import app.ui2.AnchoredOverlays
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.actor.ActorsActivity
import androidx.recyclerview.widget.DiffUtil

internal suspend fun loadActorsPage(
    page: Int,
    activity: ActorsActivity,
    reset: Boolean,
) {
    val result = RemoteRepository.fetchActorsPage(page)
    val items = result.items

    AnchoredOverlays.setAnchorOverlay(4, activity.binding.progress, false)

    ViewUtils.setVisible(activity.binding.footer, false)
    activity.loading = false
    activity.findViewById<ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(R.id.refresh)
        ?.let { sr -> sr.isRefreshing = false }

    val adapter = activity.actorsAdapter
    // The actors adapter's rows are the actor list it was built with.
    @Suppress("UNCHECKED_CAST")
    adapter.items as ArrayList<Any?>
    if (!result.ok) {
        // A failure with an empty list shows the error state in place of the list. When items are
        // already shown, it keeps hasMore on and offers a snackbar built with the same reset flag.
        if (adapter.items.size == 0) {
            ViewUtils.setVisible(activity.binding.list, false)
            showError(activity.binding.stateView)
            ViewUtils.setVisible(activity.binding.stateView, true)
        } else {
            activity.hasMore = true
            showDefaultSnackbar(
                activity.binding.root,
                BadgeDetails(activity, reset, 0)
            )
        }
        return
    }

    if (reset) {
        activity.pageCount = 0
        val oldItems = adapter.items
        val oldList = oldItems.toList()
        oldItems.clear()
        val newList = oldItems.toList()
        DiffUtil.calculateDiff(
            ItemDiffCallback(oldList, newList, 0),
            false
        ).dispatchUpdatesTo(adapter)
    }

    activity.pageCount += 1
    // Paging ends on a short page or after 200 pages. A page of 12 items sets endReached, and so
    // does the 200th page even when it is full.
    activity.endReached = items.size < 30 || activity.pageCount >= 200
    activity.page = page + 1

    if (items.isNotEmpty()) {
        val oldSize = adapter.items.size
        adapter.items.addAll(items)
        // Only the appended range, starting at the old size, is reported.
        adapter.notifyItemRangeInserted(oldSize, items.size)
    }

    ViewUtils.setVisible(activity.binding.list, adapter.items.size > 0)

    if (adapter.items.size == 0) {
        showError(activity.binding.stateView, activity.getString(R.string.no_actors), false)
        ViewUtils.setVisible(activity.binding.stateView, true)
    }
}
