/*
 * Waits up to 36 seconds for timeoutWait, and acts only if the controller is still attached and
 * both the watched server and the session key are unchanged.
 */
package app.ui2

import app.ads.SessionRegistry
import com.garvenix.orgs.data.remote.RegistryGuard
import com.garvenix.orgs.data.remote.ServerInfo2
import kotlinx.coroutines.withTimeoutOrNull

internal suspend inline fun ServerSnackbarController.verifyCheck(server: ServerInfo2, key: String) {
    try {
        val changed = withTimeoutOrNull(36000L) {
            timeoutWait()
        } == true
        if (!isAttached || RegistryGuard.sessionWatcher.value !== server || key != SessionRegistry.sessionKey()) return
        if (changed) {
            RegistryGuard.clearSession(server)
            refresh()
        } else {
            actionShown = false
            forceShow = true
        }
    } finally {
        if (isAttached) handler.post(runnable)
    }
}
