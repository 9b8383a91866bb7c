/*
 * After a delay, and only if the request is still current and ticketManager is idle, reloads
 * sections or refreshes from a page derived from the block's offset.
 */
package app.home

import com.garvenix.orgs.data.model.HomeBlockHeader
import kotlinx.coroutines.delay

internal suspend fun HomeFragment.scrollToBlock(
    delayMs: Long,
    serial: Long,
    viewModel: HomeFragment,
    scope: String,
    block: HomeBlockHeader
) {
    delay(delayMs)
    if (viewModel.binding != null && serial == viewModel.requestId &&
        scope == HomeFragment.panelCacheKey() && viewModel.isAdded &&
        !viewModel.ticketManager.isBusy()
    ) {
        // Round the block offset down to a multiple of three.
        block.offset.div(3)
            .times(3)
            .let { page ->
                if (page == 0) {
                    // Offsets 0 to 2 round to 0 and trigger a full reload. An offset of 7, for
                    // example, becomes 6 and goes to refreshOnMinute(6).
                    viewModel.loadSections(true, true)
                } else {
                    viewModel.refreshOnMinute(page)
                }
            }
    }
}
