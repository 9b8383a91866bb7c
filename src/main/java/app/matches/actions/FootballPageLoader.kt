/*
 * Fetches one page of football days and applies it to the fragment's list, unless the view is gone
 * or a newer request has started. A failed fetch shows a full error screen when nothing is loaded,
 * and a retry snackbar otherwise.
 */
package app.matches.actions

import android.view.View
import app.artwork.ViewUtils
import app.ui2.AnchoredOverlays
import app.ui2.showDefaultSnackbar
import app.ui2.showError
import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun MatchListFragment.loadFootballPage(sport: String, startDay: Int, daysBack: String, daysForward: String, append: Boolean, myRequest: Int) {
    val page = RemoteRepository.fetchFootballDays(sport, startDay, daysBack, daysForward)
    // The view may be destroyed while the fetch is suspended.
    val b = binding ?: return
    // a newer request has superseded this one
    if (myRequest != requestCount) return
    isLoading = false
    b.swipeRefresh.isRefreshing = false
    b.progressBar.visibility = View.GONE
    if (page == null) {
        AnchoredOverlays.setAnchorOverlay(4, b.loadingBar, false)
        if (allMatches.isEmpty() && liveMatches.isEmpty()) {
            ViewUtils.setVisible(b.recyclerView, false)
            ViewUtils.setVisible(b.emptyLayout, false)
            b.errorLayout.showError()
            ViewUtils.setVisible(b.errorLayout, true)
        } else {
            hasUnreadFootball = true
            b.root.showDefaultSnackbar { loadFootball(append) }
        }
        return
    }
    // With append true, the page replaces the matches, leagues and live list; otherwise its items
    // are added to the current matches.
    if (append) allMatches.clear()
    if (append) footballLeagues = page.leagues
    if (append) liveMatches = page.live
    allMatches.addAll(page.items)
    hasMoreFootball = page.hasMore
    rebuildList()
}
