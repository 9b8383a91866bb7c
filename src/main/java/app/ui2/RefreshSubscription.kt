/*
 * Passes every server the watcher emits to onServerChanged, and never returns.
 */
package app.ui2

import com.garvenix.orgs.data.remote.RegistryGuard

internal suspend fun ServerSnackbarController.refreshSubscription(): Nothing {
    RegistryGuard.sessionWatcher.collect { server -> onServerChanged(server) }
}
