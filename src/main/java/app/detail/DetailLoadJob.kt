/*
 * Runs one detail-page load on the IO dispatcher and applies the outcome to DetailActivity only
 * while the activity still treats this load as current. The activity's loadState, requestId and
 * loadingInFlight are shared with other loads, so each write here checks opId first. A failure
 * sets an error message and adjusts the load state. A success binds the poster, cancels any
 * earlier seasonJob and starts DetailLoadLauncher for the secondary sections.
 */
package app.detail

import app.notifications.DeepLinkRouter
import app.notifications.PendingRouteStore
import app.ui2.getErrorMessage
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the detail page for one request and applies the result to [DetailActivity].
 */
internal class DetailLoadJob(
    private val activity: DetailActivity,
    private val opId: Long,
    private val loadKey: String
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Load the detail page on the IO dispatcher
            val pageResult = withContext(Dispatchers.IO) {
                activity.loadDetailPage()
            }
            val poster = pageResult?.detail // ContentResult<Poster> (nullable)
            // Throws if the scope was cancelled during the page load, so a cancelled load never
            // touches the UI, though the finally block still runs.
            scope.coroutineContext.ensureActive()

            val requestState = activity.loadState
            // A load is current only if the load state, requestId and loadKey all match; a newer
            // request changes them, so older results stop here.
            val isCurrentLoad = requestState.isCurrent(opId) && activity.pendingContentGuardToken == opId && loadKey == DetailActivity.contentGuard()

            if (!isCurrentLoad) {
                val currentState = activity.loadState
                // A superseded load still starts one reload if the state is tagged with this opId,
                // the key differs from a freshly built one, and the activity is resumed and alive.
                if (activity.isResumed && currentState.isCurrent(opId) && loadKey != DetailActivity.contentGuard() && !activity.isFinishing && !activity.isDestroyed) {
                    activity.loadPost()
                }
                return
            }

            // Still our active load — apply UI updates

            activity.loadRequested = false
            val value = poster?.value
            if (value == null) {
                // A non-blank policy message wins, then status 423, 403, 404, then the generic
                // error; a policy-blocked result with a blank message and status 404 shows the
                // not-found text.
                val message: String = when {
                    poster != null && poster.policyBlocked && !poster.message.isBlank() -> poster.message
                    poster != null && poster.status == 423 -> activity.getString(R.string.confirm_block_account)
                    poster != null && poster.status == 403 -> activity.getString(R.string.content_unavailable)
                    poster != null && poster.status == 404 -> activity.getString(R.string.poster_not_found)
                    else -> getErrorMessage(activity)
                }
                activity.loadingMessage = message
                // Only a policy-blocked result stops earlier content from staying shown; a null
                // result or any other failure allows it.
                val allowCachedFallback = when {
                    poster == null || !poster.policyBlocked -> true
                    else -> false
                }
                if (requestState.isCurrent(opId)) {
                    requestState.loading = false
                    // Here active can stay true but never become true, and stale records that no
                    // usable content remains.
                    requestState.ready = requestState.ready && allowCachedFallback
                    requestState.failed = !requestState.ready
                }
                activity.syncScreenState()
                // With no content still active, the message is only stored in errorText.
                if (requestState.ready) {
                    DetailActivity.showSnackbar(activity, message)
                }
                return
            }

            // Successful poster load — dismiss pending error snackbar
            activity.snackbar?.dismiss()
            activity.snackbar = null

            // PendingRouteStore: clear if the page loaded successfully.
            if (poster?.ok == true) {
                // Only a result whose ok flag is true clears the pending route read from the
                // launching intent.
                PendingRouteStore.clearPendingRoute(DeepLinkRouter.readRouteExtras(activity.intent))
            }

            // A movie counts as loaded at once; a series keeps the old flag only if the previously
            // bound poster was also a series, so movie to series resets it to false.
            activity.episodesLoaded = if (!value.isSerie) true else {
                activity.post?.isSerie == true && activity.episodesLoaded
            }
            DetailActivity.renderPost(activity, value)
            if (requestState.isCurrent(opId)) {
                requestState.ready = true
                requestState.loading = false
                requestState.failed = false
            }
            activity.syncScreenState()
            // Cancelling the earlier job first stops an older launcher from binding sections over
            // this poster.
            activity.seasonJob?.cancel()
            activity.seasonJob = activity.scope.launch {
                // Helper encapsulates parallel loads for cast, comments, related and primary episodes
                DetailLoadLauncher(value, activity, pageResult).run(this)
            }
        } finally {
            // Only the still-current request clears the flag and spinner, so a late stale job
            // leaves a newer load's spinner running.
            if (activity.pendingContentGuardToken == opId) {
                activity.loadRequested = false
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                content?.findViewById<SwipeRefreshLayout>(R.id.detail_swipe_refresh)
                    ?.isRefreshing = false
            }
        }
    }
}
