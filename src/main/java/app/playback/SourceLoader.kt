/*
 * Fetches playback sources for one item and hands them to the activity. Channels go through a
 * provider lookup that reports its sources to a callback. Other kinds go through a match-detail
 * fetch whose servers are turned into Source objects and merged. Every result is applied only
 * while that same item is still current and fullscreen, and finish always clears the loading flag
 * afterwards.
 */
package app.playback

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.concurrent.CancellationException

class SourceLoader(
    private val match: PlaybackSession,
    private val activity: PlayerActivity,
    private val reload: Boolean,
) {

    suspend fun load() {
        try {
            when (match.kind) {
                "channel" -> {
                    // toList passes a new list built from the activity's current sources, so later
                    // changes to the activity's list do not reach this Channel.
                    val channel = Channel(match.currentKey, "tv", match.label, match.image, sources = activity.sourceList.toList())
                    RemoteRepository.channelWithProviders(channel, reload) { sources ->
                        SourceSelectionCoroutine(activity, match, null).invoke(sources, null)
                    }
                }
                else -> {
                    val detail = RemoteRepository.fetchMatchDetail(match.currentKey, match.key)!!
                    if (isActive()) {
                        val sources = detail.nativeServers.map { server ->
                            Source(title = server.name, url = server.url, quality = server.quality, type = server.liveType).apply {
                                liveHeaders = server.liveHeaders
                                liveMimeType = server.liveMimeType
                                devicePlaybackTarget = server.devicePlaybackTarget
                            }
                        }
                        activity.mergeSourceLists(match, sources)
                    }
                }
            }
            if (isActive()) {
                match.progress.loaded = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isActive()) {
                match.progress.loaded = true
            }
        } finally {
            finish()
        }
    }

    // The activity may have moved on to another item while the request was running.
    private fun isActive(): Boolean = activity.isFullscreenActive() && activity.currentItem === match

    /**
     * Runs after success, failure or cancellation. The loading state is always reset, but
     * handleSourceError is called only when the item is still current.
     */
    private fun finish() {
        activity.loadingSources = false
        activity.updateLoadingState()
        if (isActive()) {
            activity.handleSourceError(match)
        }
    }
}
