/*
 * Fetches the notification list from the remote repository and renders it into the notifications
 * screen. The caller passes the session generation it saw, and a result that arrives under a
 * different generation is dropped. A failed fetch shows either a full error state or a notice,
 * depending on whether items are already listed. A successful one is filtered by locally stored
 * ids before it reaches the adapter. Every path ends by stopping the swipe-refresh indicator.
 */
package app.notifications2

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.library.SessionStore
import app.ui2.getErrorMessage
import app.ui2.registerRetry
import app.ui2.showDefaultSnackbar
import app.ui2.AnchoredOverlays
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.notifications.NotificationsActivity

private suspend fun NotificationsActivity.loadNotifications(generationAtCall: Long) {
    val all = RemoteRepository.getNotifications()
    // The flag is cleared before the generation check, so it is reset even when the result is
    // discarded.
    loadingInProgress = false
    val currentGen = SessionStore.sessionGeneration
    // A newer load was started meanwhile: only stop the refresh indicator.
    if (generationAtCall != currentGen) {
        findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing =
            false
        return
    }
    val nc = binding.bottomDivider
    AnchoredOverlays.setAnchorOverlay(4, nc, false)
    nc.visibility = View.VISIBLE
    // Null means the fetch failed. With no items loaded yet, the whole screen becomes an error
    // state with retry; otherwise the existing list stays and only a notice offers retry.
    if (all == null) {
        if (adapter.itemSource.size == 0) {
            showEmptyMessage(getErrorMessage(this), false)
            binding.phoneLabel.visibility = View.VISIBLE
            registerRetry(binding.root) { refresh() }
        } else
            showDefaultSnackbar(binding.root) { refresh() }
        findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing =
            false

        return
    }

    val goneIds = SessionStore.getStringSet("notify_gone_ids")
    val readIds = SessionStore.getStringSet("notify_read_ids")
    // Drop notifications hidden locally; broadcasts read locally are shown as read.
    val hiddenLoaded = all.filter { !goneIds.contains(it.id) }
        .map { if (it.isBroadcast && readIds.contains(it.id)) it.copy(is_read = true) else it }
    adapter.setAllItems(hiddenLoaded)

    // The check uses the filtered list, so a fetch whose items are all hidden still shows the
    // no-notifications message.
    if (hiddenLoaded.isEmpty()) {
        showEmptyMessage(getString(R.string.no_notifications), false)
    } else {
        binding.switchContainer.visibility = View.GONE
    }
    findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing =
        false
}

/** The notifications screen's load (NotificationsActivity.loadNotifications) as a coroutine body. */
class LoadNotifications(
    private val activity: NotificationsActivity,
    private val generationAtCall: Long
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        activity.loadNotifications(generationAtCall)
    }
}
