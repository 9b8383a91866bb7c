/*
 * Loads the user's reports into ReportsActivity. It clears the in-progress flag, shows the list,
 * and then either stores and filters the new reports or reports the failure.
 */
package app.account

import android.view.View
import app.artwork.ViewUtils
import app.ui2.AnchoredOverlays
import app.ui2.getErrorMessage
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ReportsActivity

suspend fun ReportsActivity.reportsLoadCoroutine(silent: Boolean) {
    val loadedReports = RemoteRepository.fetchMyReports()
    loadInProgress = false
    AnchoredOverlays.setAnchorOverlay(4, binding.recyclerView, false)
    binding.recyclerView.visibility = View.VISIBLE
    // A null result means the fetch failed, and any reports already held are kept. The toast is
    // skipped when silent, and the message and empty view appear only if nothing was loaded
    // before.
    if (loadedReports == null) {
        if (!silent) {
            ViewUtils.showToast(this, getErrorMessage(this))
        }
        if (reports.isEmpty()) {
            showMessage(getErrorMessage(this), retry = false)
            binding.emptyState.visibility = View.VISIBLE
        }
    } else {
        reports = loadedReports
        applyFilter()
    }
    // The pull-to-refresh spinner is stopped on both the success and failure paths.
    findViewById<android.view.ViewGroup>(android.R.id.content)?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(com.garvenix.orgs.R.id.swipe_refresh)?.isRefreshing = false
}
