/*
 * Loads the cached layout and channels off the main thread, then applies each only if the request,
 * scope and view are still current and no UpdateGate is active. Cached channels fill the posters
 * only when none are loaded yet. The saved layout is applied only when no sections exist and the
 * layout serial still matches.
 */
package app.home

import app.artwork.ViewUtils
import app.library.UpdateGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.applyHomeCache(
    serial: Long,
    layoutSerial: Long,
    viewModel: HomeFragment,
    scope: String
) {
    val (saved, channels) = withContext(Dispatchers.IO) { readCachedHome(scope) }
    val adapter = viewModel.sectionAdapter
    if (viewModel.binding != null && channels.isNotEmpty() && serial == viewModel.requestId &&
        scope == HomeFragment.panelCacheKey() && !UpdateGate.active
    ) {
        val vm = viewModel.viewModel
        // Cached channels never overwrite posters that are already loaded or present.
        if (vm != null && !vm.loaded && vm.itemList.isNullOrEmpty()) {
            vm.itemList = channels
            if (viewModel.sections.isNotEmpty()) adapter.setSections(viewModel.buildSections(viewModel.sections))
        }
    }
    if (saved != null && viewModel.binding != null && serial == viewModel.requestId &&
        scope == HomeFragment.panelCacheKey() &&
        layoutSerial == viewModel.refreshToken && viewModel.sections.isEmpty() && !UpdateGate.active
    ) {
        viewModel.viewModel?.layoutManifest = saved.manifest
        viewModel.sections = saved.rows
        // Maps each block id to its offset. With duplicate ids, the later block wins.
        viewModel.sectionRequest.offsets = saved.manifest.blocks.associate { it.id to it.offset }
        adapter.setSections(viewModel.buildSections(viewModel.sections))
        // Once the cached layout is shown, channels are loaded without forcing.
        viewModel.loadChannels(force = false)
        ViewUtils.setVisible(viewModel.binding!!.recyclerView, true)
    }
}
