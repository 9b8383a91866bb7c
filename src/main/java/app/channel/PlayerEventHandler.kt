/*
 * The channel screen's listener on its live player (kind 0): keeps the controls in step with the
 * player's state and remembers the player's last error for the event log and the targeted retry.
 * Events of a player the screen no longer holds (handed off or released) are ignored; the stream
 * loader's own listener drives the source switching.
 */
package app.channel

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.garvenix.orgs.ui.channel.ChannelActivity

class PlayerEventHandler(val activity: ChannelActivity, val player: ExoPlayer, val kind: Int) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (activity.exoPlayer !== player) return
        if (playbackState == Player.STATE_READY) activity.sourceSelector.prepared = true
        activity.updateControls()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (activity.exoPlayer !== player) return
        activity.presentation.setPlaying(isPlaying)
        activity.updateControls()
    }

    override fun onPlayerError(error: PlaybackException) {
        if (activity.exoPlayer !== player) return
        activity.lastFailure = error
        activity.updateControls()
    }
}
