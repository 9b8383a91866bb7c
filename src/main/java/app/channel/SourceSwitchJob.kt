/*
 * Refetches a channel and reselects the given source in its merged source list, falling back to
 * the host's failure handler when the fetch or the lookup fails.
 */
package app.channel

import app.ui2.clearPendingAction
import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.ui.channel.ChannelActivity
import kotlinx.coroutines.withTimeoutOrNull

internal object SourceSwitchJob {
    suspend fun run(host: ChannelActivity, source: Source, requestedId: String, generation: Long) {
        // Null after 45 seconds or when the fetch itself returns null, and both count as failure
        // below.
        val fresh = withTimeoutOrNull(45_000) { ChannelFetcher.fetch(requestedId) }
        if (generation != host.playbackGeneration || !host.isResumed || host.isFinishing || host.isDestroyed) return
        if (fresh == null || fresh.playableSources.isEmpty()) {
            host.onPrepareFailed()
            return
        }
        clearPendingAction(host.binding.root)
        host.currentChannel = fresh
        host.sources = ChannelSources.merge(host.sources, fresh.playableSources)
        val index = ChannelSources.refreshedIndex(source, host.sources)
        // A negative index means the source was not found in the merged list.
        if (index >= 0) host.selectSource(index) else host.onPrepareFailed()
    }
}
