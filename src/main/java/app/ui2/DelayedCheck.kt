/*
 * Waits 1.5 seconds, then checks for a network and a server matching key, and syncs the session
 * with a 36 second limit. Success stores the server and refreshes, and the finally block reposts
 * runnable whenever the controller is still attached.
 */
package app.ui2

import app.ads.SessionRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend inline fun ServerSnackbarController.delayedCheck(key: String) {
    try {
        delay(1500L)
        val ctx = view.context
        if (!isNetworkAvailable(ctx)) return
        if (ServerSnackbarController.findMatchingServer(this, key) == null) return
        loadingShown = true
        if (!SessionRegistry.hasSession()) SessionRegistry.resetSession()
        val resolved = withTimeoutOrNull(36000L) { SessionRegistry.refresh() } == true
        // The server is looked up again because the sync can take up to 36 seconds, and if it is
        // gone nothing is stored.
        val current = ServerSnackbarController.findMatchingServer(this, key) ?: return
        // A timeout gives null, which counts as unresolved.
        forceShow = !resolved
        if (resolved) {
            pendingServer = current
            refresh()
        }
    } finally {
        if (isAttached) handler.post(runnable)
    }
}
