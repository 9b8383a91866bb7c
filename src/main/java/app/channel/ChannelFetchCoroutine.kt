/*
 * Fetches a channel with its providers, passing each interim result through ChannelUpdateHandler.
 * When the fetch ends, and only if the activity still shows this channel in the same session, it
 * flags the source selector for a refresh, clears loading, redraws the source dialog and moves on
 * to the next source.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.channel.ChannelActivity
import java.util.concurrent.CancellationException

class ChannelFetchCoroutine(
    private val channel: Channel,
    private val force: Boolean,
    private val activity: ChannelActivity,
    private val providerId: Long,
    private val episodeId: Long,
    private val serverName: String,
) {
    suspend fun fetch() {
        // True while the activity still shows this channel in the same session.
        val current = {
            activity.currentChannel?.id == channel.id &&
                activity.isSameSession(providerId, episodeId, serverName)
        }
        try {
            RemoteRepository.channelWithProviders(
                channel = channel,
                force = force,
                onUpdate = ChannelUpdateHandler(activity, channel, providerId, episodeId, serverName)::invoke
            )
            if (current()) activity.sourceSelector.pendingRefresh = true
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            // Other failures are swallowed and treated like success, so the selector still
            // refreshes with whatever sources arrived.
            if (current()) activity.sourceSelector.pendingRefresh = true
        } finally {
            // current() is evaluated again here, so a screen that switched channel or session
            // during the fetch is left alone.
            if (current()) {
                activity.isLoadingProviders = false
                activity.refreshSourceDialog()
                activity.resolveNextSource()
            }
        }
    }
}
