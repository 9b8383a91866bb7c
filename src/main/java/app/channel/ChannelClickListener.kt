/*
 * Dispatches ChannelActivity's view clicks by integer code: closing, starting or toggling
 * playback, muting, and seeking. Several codes share one call, so different buttons can reuse a
 * behavior. Any unknown code seeks forward.
 */
package app.channel

import android.view.View
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.channel.ChannelActivity

/** Branches for [ChannelActivity]'s click listeners. */
class ChannelClickListener(val activity: ChannelActivity, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.startPlayback(false)
            2 -> {
                // Reading the lateinit property fails fast if it was never initialized.
                activity.liveFullscreen
                activity.finish()
            }
            3 -> activity.startPlayback(false)
            4 -> activity.togglePlayback()
            5 -> activity.togglePlayback()
            6 -> activity.togglePlayback()
            7 -> {
                // With no player the tap does nothing and the mute flag is left unchanged.
                val player = activity.exoPlayer ?: return
                val wasMuted = activity.isMuted
                activity.isMuted = !wasMuted
                // The volume follows the old state: a player that was unmuted goes to 0f, a muted
                // one back to 1f.
                player.setVolume(if (!wasMuted) 0f else 1f)
                activity.binding.player.audioButton.setImageResource(if (activity.isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_on)
            }
            8 -> activity.seekBy(-10000L)
            else -> activity.seekBy(10000L)
        }
    }
}
