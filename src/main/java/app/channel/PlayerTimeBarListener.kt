/*
 * Routes DefaultTimeBar scrub events either to a LiveChannelPresenter or to a PlayerActivity,
 * depending on kind. Each callback casts target to the type its kind expects, so a mismatched
 * target throws ClassCastException. For PlayerActivity, start sets isScrubbing and cancels the
 * pending controls callback, move updates the position text, and stop clears the flag, seeks and
 * reschedules hiding. For the live kind, only stop acts, after several guards.
 */
package app.channel

import androidx.lifecycle.Lifecycle
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import com.garvenix.orgs.ui.player.PlayerActivity

/**
 * Time-bar scrub listener shared by two surfaces: [kind] [KIND_LIVE] drives the live
 * channel player of a [LiveChannelPresenter], any other kind drives a [PlayerActivity].
 * [target] is the owner of the time bar.
 */
class PlayerTimeBarListener(val kind: Int, val target: Any) : TimeBar.OnScrubListener
{
    companion object {
        const val KIND_LIVE = 0
    }

    private fun seekPreview(bar: DefaultTimeBar, position: Long) { }

    private fun seekOnRelease(bar: DefaultTimeBar, position: Long) { }

    override fun onScrubStart(bar: TimeBar, position: Long) {
        if (kind != KIND_LIVE) {
            val activity = target as PlayerActivity
            activity.isScrubbing = true
            activity.handler.removeCallbacks(activity.hideControlsRunnable)
        }
    }
    override fun onScrubMove(bar: TimeBar, position: Long) {
        if (kind != KIND_LIVE) {
            val activity = target as PlayerActivity
            activity.binding.timeElapsedText.text = PlayerActivity.formatTime(position)
        }
    }
    override fun onScrubStop(bar: TimeBar, position: Long, canceled: Boolean) {
        if (kind == KIND_LIVE) {
            val presenter = target as LiveChannelPresenter
            val livePlayer = presenter.player ?: return
            // A canceled scrub leaves playback where it was.
            if (canceled || !livePlayer.isCurrentMediaItemSeekable || livePlayer.duration <= 0L) return
            // Only seek while the activity is resumed.
            if (presenter.activity.lifecycle.currentState < Lifecycle.State.RESUMED) return
            // The position is clamped into the range from 0 to the duration; for example, -500 becomes 0.
            livePlayer.seekTo(position.coerceIn(0L, livePlayer.duration))
        } else {
            val activity = target as PlayerActivity
            activity.isScrubbing = false
            // While casting, the seek goes through activity.seekTo instead of the local player.
            if (activity.isCasting) {
                activity.seekTo(position)
            } else {
                activity.player?.seekTo(position)
            }
            // The controls hide again after the scrub ends because onScrubStart removed the
            // pending callback.
            activity.scheduleHideControls()
        }
    }

}
