/*
 * Loads one page of catalog posters for a SectionActivity and updates its list, loading indicators
 * and error state. It reads the section kind, genre and sort order from the activity and fetches
 * the page through RemoteRepository. It then clears every loading indicator and handles one of
 * three outcomes: a failure, an empty page or new items. On success the activity's page counter
 * moves forward, so the next call asks for the following page.
 */
package ui.filter

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.catalog.RetryAction
import app.ui2.AnchoredOverlays
import app.ui2.SnackbarHelperKt
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.catalog.SectionActivity
import app.ui2.clearPendingAction
import app.ui2.getErrorMessage
import app.ui2.showError

suspend fun loadSection(activity: SectionActivity, page: Int, reset: Boolean) {
  val result = RemoteRepository.catalogResult(activity.sectionKind, activity.genre, activity.sortOrder, page)
  val items = result.value
  // The indicators and the loading flag are cleared before any branching, so every outcome,
  // failures included, leaves the activity ready for another load.
  AnchoredOverlays.setAnchorOverlay(4, activity.binding.pageLoader, false)
  activity.findViewById<ViewGroup?>(android.R.id.content)?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefresh)?.isRefreshing = false
  ViewUtils.setVisible(activity.binding.footerLoader, false)
  activity.loading = false
  // A null value means the request failed. A policy block also wipes the posters already shown and
  // any pending snackbar action.
  if (items == null) {
    if (result.policyBlocked) {
      activity.adapter.replacePosters(emptyList())
      clearPendingAction(activity.binding.root)
    }
    // When nothing is on screen, or the result was blocked, the error replaces the content, using
    // the default message if result.message is blank. Otherwise the existing posters stay and a
    // snackbar offers a retry.
    if (activity.adapter.sourceItems.size == 0 || result.policyBlocked) {
      ViewUtils.setVisible(activity.binding.recycler, false)
      var message = result.message
      if (message.isBlank()) {
        message = getErrorMessage(activity.binding.root.context)
      }
      showError(activity.binding.footer, message, 4)
      ViewUtils.setVisible(activity.binding.footer, true)
    } else {
      activity.reset = true
      SnackbarHelperKt.showSnackbar(
        activity.binding.root,
        activity.getString(R.string.error),
        RetryAction(activity, reset, 1),
      )
    }
    return
  }
  if (reset) activity.adapter.replacePosters(emptyList())
  // An empty page marks the end of the list. The no-items state appears only when no posters exist
  // at all.
  if (items.isEmpty()) {
    activity.endReached = true
    if (activity.adapter.sourceItems.size == 0) {
      ViewUtils.setVisible(activity.binding.recycler, false)
      SnackbarHelperKt.showErrorSnackbar(activity.binding.footer, activity.getString(R.string.error_no_items), false)
      ViewUtils.setVisible(activity.binding.footer, true)
    }
    return
  }
  // The counter moves past the page just loaded; for example, loading page 3 sets it to 4 for the
  // next request.
  activity.page = page + 1
  activity.adapter.appendPosters(items)
  ViewUtils.setVisible(activity.binding.recycler, true)
  activity.findViewById<ViewGroup?>(android.R.id.content)?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefresh)?.isRefreshing = false
}
