/*
 * Loads home channels and abandons the work if the refresh guard no longer matches or an update is
 * active. Otherwise it stores up to 20 cards in state, caches them in the background and rebuilds
 * every TV channel section.
 */
package app.home

import androidx.lifecycle.lifecycleScope
import app.library.SessionStore
import app.library.UpdateGate
import com.garvenix.orgs.data.model.HomeChannelWire
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun HomeFragment.loadHomeChannels(refreshPolicy: HomeRequestGuard) {
    val result = RemoteRepository.homeChannels()
    if (!refreshPolicy.matches(
            requestId,
            SessionStore.sessionGeneration,
            HomeFragment.panelCacheKey(),
            ServerConfigManager.getActiveBaseUrl(),
            binding != null
        ) ||
        UpdateGate.active
    ) return
    if (result.ok) {
        val loaded = result.items.take(20).map(HomeChannelWire::card)
        state?.itemList = loaded
        state?.loaded = true
        val scope = HomeFragment.panelCacheKey()
        // Written on the IO dispatcher in the view lifecycle scope, so destroying the view cancels
        // the write.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { writeHomeChannelsCache(scope, loaded) }
    }
    sections = sections.map { section ->
        if (section.itemsType != "channels" || section.channelMode != "tv") return@map section
        section.copySection().apply {
            loadingItems = false
            sourceUnavailable = !result.ok
            // On failure the section's previous channels are added back instead; sourceUnavailable
            // records the failure.
            channels.addAll(if (result.ok) result.items.take(20).map(HomeChannelWire::card) else section.channels)
            count = channels.size
        }
    }
    sectionAdapter.setSections(buildSections(sections))
}
