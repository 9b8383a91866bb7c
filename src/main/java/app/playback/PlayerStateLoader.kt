/*
 * Loads the session from channel info for live playback and from the source list otherwise.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity

suspend fun PlayerStateLoader(activity: PlayerActivity): LoadedSource {
    val loaded = if (activity.isLive) {
        PlayerActivity.loadChannelInfo(activity)
    } else {
        PlayerActivity.loadSources(activity)
    }
    return loaded
}
