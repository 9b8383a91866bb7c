/*
 * Forwards a fetched channel to the activity's source list only if the activity still shows that
 * channel in the same session and is resumed; otherwise the update is dropped.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.ui.channel.ChannelActivity

class ChannelUpdateHandler(
    private val activity: ChannelActivity,
    private val channel: Channel,
    private val providerId: Long,
    private val sourceId: Long,
    private val serverName: String,
) {
    suspend operator fun invoke(result: Channel) {
        if (activity.currentChannel?.id == channel.id &&
            activity.isSameSession(providerId, sourceId, serverName) &&
            activity.isResumed
        ) activity.applyChannelSources(result)
    }
}
