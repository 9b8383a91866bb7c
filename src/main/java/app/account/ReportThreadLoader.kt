/*
 * Fetches the user's reports, finds the one whose id equals the activity's reportId, binds it,
 * marks it seen and posts renderThread. If there is no match or the list is null, it shows a
 * snackbar with ReportThreadAction instead. Fetch errors are not caught here, but the finally
 * block still runs on every path.
 */
package app.account

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui2.AnchoredOverlays
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ReportThreadActivity

suspend fun ReportThreadActivity.loadReportThread() {
    try {
        val reports = RemoteRepository.fetchMyReports()
        val report = reports?.firstOrNull { it.id == reportId }

        if (report != null) {
            bindReport(report)
            RemoteRepository.reportSeen(reportId)
            binding.messageList.post { renderThread() }
            return
        }

        showDefaultSnackbar(binding.root, ReportThreadAction(this, 2))
    } finally {
        // Runs after the early return as well, so the loading state, the overlay and the
        // swipe-refresh spinner are always reset.
        requestStarted = false
        AnchoredOverlays.setAnchorOverlay(4, binding.messageList, false)
        binding.messageList.visibility = View.VISIBLE
        findViewById<ViewGroup>(android.R.id.content)
            ?.findViewById<SwipeRefreshLayout>(
                R.id.swipeRefresh,
            )
            ?.setRefreshing(false)
    }
}
