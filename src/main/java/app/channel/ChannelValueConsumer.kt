/*
 * Maps an integer code to one of ChannelActivity's one-argument handlers. Each branch casts the
 * argument to the type it expects, so a value of another type throws ClassCastException. Code 0
 * sends a reaction key and code 1 forwards the play state to the presenter. Code 2 switches
 * channels, and any other code sets the presenter's pending count.
 */
package app.channel

import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.ui.channel.ChannelActivity

/** Branches for [ChannelActivity]'s one-argument callbacks. */
class ChannelValueConsumer(val activity: ChannelActivity, val action: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                activity.engagement.sendReaction(value as String)
            }
            1 -> {
                activity.presentation.setPlaying(value as Boolean)
            }
            2 -> {
                val channel = value as Channel
                // A pending transfer token takes priority: openTransfer runs and the tapped
                // channel is ignored.
                if (activity.transferToken != null) {
                    activity.openPlayer()
                    return
                }
                // Switching to another channel: reset the screen and load it from the top.
                if (channel.id != activity.currentChannel?.id) {
                    // Selecting the channel already shown does nothing.
                    activity.channelLoadJob?.cancel(null)
                    // Rewriting the extras lets code that reads channel_id, channel_title and
                    // channel_image from the intent see the new channel, such as the comments
                    // branch of ChannelActionAction.
                    activity.intent.putExtra("channel_id", channel.id)
                        .putExtra("channel_title", channel.title)
                        .putExtra("channel_image", channel.image)
                    activity.releasePlayer()
                    activity.currentChannel = null
                    activity.sources = emptyList()
                    activity.sourceSelector.reset()
                    activity.loadChannel(true)
                    activity.binding.content.scrollTo(0, 0)
                }
            }
            else -> {
                val presentation = activity.presentation
                // The value is cast to Int and clamped to 0 and 15. A layout pass
                // runs only when the resulting count differs from the current one.
                val count = (value as Int).coerceIn(0, 15)
                if (presentation.pendingCount != count) {
                    presentation.pendingCount = count
                    presentation.updateControlVisibility()
                }
            }
        }
    }
}
