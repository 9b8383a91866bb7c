/*
 * Waits the given delay, then reloads sections only if the request, scope and attached view are
 * still current and ticketManager is not busy.
 */
package app.home

import kotlinx.coroutines.delay

internal suspend fun HomeFragment.refreshAfterDelay(
    delayMs: Long,
    serial: Long,
    viewModel: HomeFragment,
    scope: String
) {
    delay(delayMs)
    if (viewModel.binding != null && serial == viewModel.requestId &&
        scope == HomeFragment.panelCacheKey() && viewModel.isAdded &&
        !viewModel.ticketManager.isBusy()
    ) {
        viewModel.loadSections(true, true)
    }
}
