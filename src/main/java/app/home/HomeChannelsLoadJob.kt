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
import com.garvenix.orgs.data.model.HomeSection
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

/**
 * A copy of this section with the same settings and items, except that its channel list starts
 * empty: loadHomeChannels fills it with the fetched channels (or the previous ones on failure).
 */
internal fun HomeSection.copySection(): HomeSection {
    val source = this
    return HomeSection().apply {
        id = source.id
        title = source.title
        titleEn = source.titleEn
        viewType = source.viewType
        posterSize = source.posterSize
        itemsType = source.itemsType
        moreGenre = source.moreGenre
        showAll = source.showAll
        ranked = source.ranked
        icon = source.icon
        posters.addAll(source.posters)
        slides.addAll(source.slides)
        actors.addAll(source.actors)
        companies.addAll(source.companies)
        buttons.addAll(source.buttons)
        buttonStyle = source.buttonStyle
        channelMode = source.channelMode
        matches.addAll(source.matches)
        carry.addAll(source.carry)
        loadingItems = source.loadingItems
        blockId = source.blockId
        queryType = source.queryType
        catalogOrder = source.catalogOrder
        blockConfigRevision = source.blockConfigRevision
        countryCode = source.countryCode
        refreshIntervalSeconds = source.refreshIntervalSeconds
        count = source.count
        key = source.key
        sourceUnavailable = source.sourceUnavailable
        adImage = source.adImage
        adTitle = source.adTitle
        adText = source.adText
        adCta = source.adCta
        adUrl = source.adUrl
    }
}
