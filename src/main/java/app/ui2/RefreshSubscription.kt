/*
 * Refreshes the controller for every server the watcher emits, and never returns.
 */
package app.ui2

import com.garvenix.orgs.data.remote.RegistryGuard

internal suspend fun ServerSnackbarController.refreshSubscription(): Nothing {
    RegistryGuard.sessionWatcher.collect { refresh() }
}
