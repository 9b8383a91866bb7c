/*
 * Maps an integer code, fixed at construction, to one of ChannelActivity's zero-argument actions,
 * so a single class can serve as many different lambdas. Codes 0, 5 and 8 return a Boolean query
 * result, and code 12 returns whatever startPlayback(true) returns. All other codes perform a side
 * effect and return Unit. Several codes share behavior (1 and 7, 3 and 9, 6 and 18), and any
 * unknown code falls through to the comments reload.
 */
package app.channel

import android.content.res.Configuration
import app.artwork.MediaUtils
import app.comments2.showCommentsSheet
import app.detail.DetailUtils
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.channel.ChannelActivity

/** Branches for [ChannelActivity]'s nullary action lambdas. */
class ChannelActionAction(val activity: ChannelActivity, val action: Int) : () -> Any? {
    override fun invoke(): Any? = when (action) {
        // A missing player counts as not playing.
        0 -> activity.exoPlayer?.isPlaying() == true
        1 -> {
            activity.scheduleRefresh(true)
            Unit
        }
        2 -> {
            val channel = activity.currentChannel
            if (channel != null) {
                // getOrNull turns an out-of-range selectedSourceIndex into no URL. showReportDialog then
                // receives an empty string.
                val source = activity.sources.getOrNull(activity.selectedSourceIndex)
                var url: String? = null
                if (source != null) {
                    url = ServerConfigManager.resolveUrl(activity.selectedSourceIndex, source)
                }
                DetailUtils.showReportDialog(activity, "channel", channel.id, channel.title, url ?: "", channel.image)
            }
            Unit
        }
        3 -> {
            val channel = activity.currentChannel
            if (channel != null) {
                MediaUtils.shareItem(activity, channel.title, "channel", channel.id)
            }
            Unit
        }
        4 -> {
            activity.startPlayback(false)
            Unit
        }
        5 -> activity.exoPlayer?.isPlaying() == true
        6 -> {
            activity.loadChannel(false)
            Unit
        }
        7 -> {
            activity.scheduleRefresh(true)
            Unit
        }
        // True only in landscape while the player frame is fullscreen and wider than tall.
        8 -> activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            activity.binding.player.frame.fullscreen &&
            activity.binding.player.frame.width > activity.binding.player.frame.height
        9 -> {
            val channel = activity.currentChannel
            if (channel != null) {
                MediaUtils.shareItem(activity, channel.title, "channel", channel.id)
            }
            Unit
        }
        10 -> {
            activity.presentation.showActionSheet()
            Unit
        }
        11 -> {
            // Before a channel is loaded, the channel is rebuilt from the intent extras, with
            // missing extras becoming empty strings. A blank id skips the comments sheet entirely.
            val channel = activity.currentChannel
                ?: Channel(
                    id = activity.intent.getStringExtra("channel_id") ?: "",
                    title = activity.intent.getStringExtra("channel_title") ?: "",
                    image = activity.intent.getStringExtra("channel_image") ?: ""
                )
            if (!channel.id.isBlank()) {
                // The callback is ChannelActionAction(activity, 14), which reloads comments.
                showCommentsSheet(
                    activity, "channel", channel.id, channel.title, channel.image, 0.9f, "",
                    { ChannelActionAction(activity, 14)() }
                )
            }
            Unit
        }
        // Unlike code 4, this returns startPlayback's result instead of Unit.
        12 -> activity.startPlayback(true)
        13 -> {
            activity.fetchProviders(true)
            Unit
        }
        14 -> {
            activity.scheduleRefresh(true)
            Unit
        }
        15 -> {
            activity.sourceDialog = null
            Unit
        }
        16 -> {
            activity.exoPlayer?.play()
            Unit
        }
        17 -> {
            activity.showSourcePicker()
            Unit
        }
        18 -> {
            activity.loadChannel(false)
            Unit
        }
        else -> {
            activity.scheduleRefresh(true)
            Unit
        }
    }
}
