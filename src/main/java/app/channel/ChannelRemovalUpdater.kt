/*
 * Reloads the channel directory off the main thread and shows it without the current channel,
 * dropping the result if the screen has moved on in the meantime.
 */
package app.channel

import app.library.SessionStore
import com.garvenix.orgs.data.remote.LiveApi
import com.garvenix.orgs.ui.channel.ChannelActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ChannelRemovalUpdater {
    suspend fun update(host: ChannelActivity, channelId: String, generation: Long, tab: String) {
        val channels = withContext(Dispatchers.IO) { ChannelDirectoryLoader.load(channelId) } ?: return
        // The result is discarded if the screen is closing, the channel or session generation
        // changed, or, in the next check, the selected tab changed.
        if (host.isFinishing || host.isDestroyed || host.currentChannel?.id != channelId || generation != SessionStore.sessionGeneration) return
        if (tab != LiveApi.session.token()) return
        host.adapter.submitChannels(channels.filter { it.id != channelId }) {}
    }
}
