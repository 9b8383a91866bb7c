/*
 * Fetches a fresh list of playable sources for the current session and, if the player is still
 * showing the same source, switches playback to the matching refreshed entry. A channel session
 * asks RemoteRepository for forced fresh channel sources. Any other session converts the match
 * detail's native servers into Source objects. After the fetch, the activity's state is checked
 * again before anything is merged or played.
 */
package app.playback

import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.withTimeoutOrNull

class SourceRefresher(
    private val activity: PlayerActivity,
    private val source: Source,
    private val request: PlaybackSession
) {
    suspend fun refresh() {
        // A timeout returns null, which orEmpty turns into an empty list, so a slow fetch is
        // handled like one that found no sources.
        val freshSources = withTimeoutOrNull(45_000) {
            when (request.kind) {
                "channel" -> RemoteRepository.channelFresh(request.currentKey, force = true)?.playableSources.orEmpty()
                    // Matched by their playback targets, as SourceSelectionCoroutine tags the same answer.
                    .onEach { it.devicePlaybackTarget = ChannelSources.target(it) }

                else -> RemoteRepository.fetchMatchDetail(request.currentKey, request.key)?.nativeServers?.map {
                    // The constructor takes only name, quality, type and url, so the live headers,
                    // MIME type and device target are copied afterwards in apply.
                    Source(title = it.name, quality = it.quality, type = it.liveType, url = it.url).apply {
                        liveHeaders = it.liveHeaders
                        liveMimeType = it.liveMimeType
                        devicePlaybackTarget = it.devicePlaybackTarget
                    }
                }
            }
        }.orEmpty()
        // These checks come after the suspending fetch because the activity may have left
        // fullscreen, or begun closing, while it waited.
        if (!activity.isFullscreenActive()) {
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val sourceList = activity.sourceList
        // Only apply the refresh if the same source instance is still the current one.
        if (source !== sourceList.getOrNull(activity.currentSourceIndex)) {
            return
        }
        val refreshedIndex = if (request.kind == "channel") {
            ChannelSources.refreshedIndex(source, freshSources)
        } else {
            ChannelSources.selectedIndex(source, freshSources)
        }
        // A negative index means the old source was not matched in the fresh list, so failure
        // handling runs instead of playing an unrelated source.
        if (refreshedIndex < 0) {
            PlayerActivity.handlePrepareFailure(activity)
            return
        }
        PlayerActivity.mergeSourceLists(activity, request, freshSources)
        // The matched fresh source is looked up in the activity's list, so playSourceAt receives
        // an index into that list.
        val targetIndex = ChannelSources.selectedIndex(freshSources[refreshedIndex], sourceList)
        if (targetIndex >= 0) {
            activity.playSourceAt(targetIndex, autoplay = true)
        } else {
            PlayerActivity.handlePrepareFailure(activity)
        }
    }

}
