/*
 * Decides whether to show a server action snackbar for the view, based on the server in
 * RegistryGuard's state. refresh accepts that server only when its key equals
 * SessionRegistry.sessionKey(). When the server key changes, refresh clears the per-server flags
 * and dismisses the bar. It then either launches a DelayedCheck job or shows the action snackbar
 * once. When the device is offline or a support button is visible, the handler re-posts runnable
 * after 1500 ms to try again. findMatchingServer lets callers confirm that a key still names the
 * attached, current server that still needs a check.
 */
package app.ui2

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import app.jobs.DispatchClickListener
import app.jobs.ViewClickAction
import app.library.SessionManager
import app.panel.ActionRunnable
import app.ads.SessionRegistry
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.google.android.material.snackbar.SnackbarContentLayout
import com.garvenix.orgs.data.remote.RegistryGuard
import com.garvenix.orgs.data.remote.ServerInfo2

class ServerSnackbarController(
    val view: View,
    val clickAction: ViewClickAction
) {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    var isAttached: Boolean = false

    var lastServer: ServerInfo2? = null
    var currentServerKey: String? = null

    @JvmField
    var snackbar: Snackbar? = null
    var job: Job? = null
    var pendingServer: ServerInfo2? = null
    var loadingShown = false
    var actionShown = false
    var forceShow = false

    val runnable = ActionRunnable(19, this)
    val layoutWatcher = LayoutWatcher(this)

    fun refresh() {
        // Any queued retry is cancelled first, so at most one delayed refresh is pending and each
        // call starts from a clean schedule.
        handler.removeCallbacks(runnable)
        if (!isAttached) return

        val current = RegistryGuard.sessionWatcher.value
        val validServer = if (current != null && current.key == SessionRegistry.sessionKey()) {
            current
        } else null

        // Reset state on server change
        if (currentServerKey != validServer?.key) {
            // The comparison includes null, so going from a server to none also resets, while null
            // to null does not.
            currentServerKey = validServer?.key
            job?.cancel(null)
            loadingShown = false
            forceShow = false
            pendingServer = null
            actionShown = false
            snackbar?.dismiss()
            snackbar = null
        }

        // No server, or a check is still running — nothing to do
        val server = validServer ?: return
        if (job?.isActive == true) return

        // Loading is wanted only while the server flags needsCheck and no loading step has started
        // for this key.
        val needsLoading = server.needsCheck && !loadingShown
        // Identity (!==) is used, so an equal but newly built ServerInfo2 still counts as new;
        // forceShow skips that test but not actionShown.
        val needsAction = !actionShown &&
            (forceShow || (server !== lastServer && server !== pendingServer))

        val ctx = view.context
        // Offline removes any bar, and polling continues only while loading or action work is
        // still pending; otherwise refresh stops here.
        if (!isNetworkAvailable(ctx)) {
            snackbar?.dismiss()
            snackbar = null
            if (needsLoading || needsAction) {
                handler.postDelayed(runnable, 1500L)
            }
            return
        }

        val serverName = server.key
        when {
            // Loading wins over the action in this when, so the action can only appear on a later
            // refresh.
            needsLoading -> {
                job = scope.launch { delayedCheck(serverName) }
            }

            needsAction -> {
                if (hasSupportButton(view)) {
                    snackbar?.dismiss()
                    snackbar = null
                    handler.postDelayed(runnable, 1500L)
                    return
                }
                val message = SessionManager.userMessage()
                // A null bar leaves actionShown false, so the next refresh tries to show it again.
                val bar = UiUtils.showSnackbarSafely(view, message, 0) ?: return
                actionShown = true
                // The listener receives serverName as captured at show time.
                bar.setAction(com.garvenix.orgs.R.string.check_state, DispatchClickListener(this, 17, serverName))
                val green = ColorStateList.valueOf(ContextCompat.getColor(view.context, 2131100481))
                bar.view.setBackgroundTintList(green)
                val white = ContextCompat.getColor(view.context, 2131100505)
                ((bar.view as android.view.ViewGroup).getChildAt(0) as SnackbarContentLayout).getMessageView().setTextColor(white)
                val darkGreen = ContextCompat.getColor(view.context, 2131100471)
                ((bar.view as android.view.ViewGroup).getChildAt(0) as SnackbarContentLayout).getActionView().setTextColor(darkGreen)
                UiUtils.showNetworkNotice(bar, message)
                bar.show()
                snackbar = bar
            }
        }
    }

    companion object {
        @JvmStatic
        fun findMatchingServer(controller: ServerSnackbarController, key: String): ServerInfo2? {
            // Returns null unless the controller is attached, the keys match, the key equals the
            // session key and needsCheck is set; for example a matching key with needsCheck false
            // gives null.
            val current = RegistryGuard.sessionWatcher.value ?: return null
            if (!controller.isAttached || current.key != key) return null
            return if (key == SessionRegistry.sessionKey() && current.needsCheck) current else null
        }
    }
}
