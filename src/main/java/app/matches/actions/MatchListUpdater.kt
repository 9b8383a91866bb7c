/*
 * Loads comments for an engage key on the IO dispatcher. If the activity is alive and the match,
 * session and server are unchanged, it stores them and sends them to the pull-to-refresh view. A
 * failed read shows a retry snackbar.
 */
package app.matches.actions

import app.library.SessionStore
import app.ui2.clearPendingAction
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MatchListUpdater(generation: Long, activity: MatchActivity, engageKey: String, apiBase: String) {
	try {
		val info = withContext(Dispatchers.IO) { FetchMatchDetail(engageKey) }
		if (activity.resumed.not() || activity.isFinishing || activity.isDestroyed) return
		// Results for another match, session or server are dropped
		if (activity.match?.engageKey != engageKey || generation != SessionStore.sessionGeneration || apiBase != ServerConfigManager.getActiveBaseUrl()) return
		if (info.ok.not()) {
			showDefaultSnackbar(activity.binding.rightPanel) { activity.retryComments() }
			return
		}
		clearPendingAction(activity.binding.rightPanel)
		activity.comments = info.items
		activity.pullToRefresh?.sendComments(activity.comments)
	} finally {
		// Reset on every exit, including exceptions from the fetch, so a new comment request can
		// be sent.
		activity.engageSent = false
	}
}
