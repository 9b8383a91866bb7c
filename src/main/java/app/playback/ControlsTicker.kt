/*
 * Reschedules itself on the activity's handler every second until its stop condition is met,
 * reading and writing the activity's state directly.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity

// Mode 0 counts the ad skip delay down; any other mode polls the playback state every second.
class ControlsTicker(private val activity: PlayerActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Returns without reposting, so the countdown does nothing until the ad has been
                // shown once.
                if (!activity.adShownOnce) {
                    return
                }
                val remaining = activity.adSkipSeconds - 1
                activity.adSkipSeconds = remaining
                // Starting from 3, successive runs show 2, then 1, then the final string at 0,
                // after which the runnable is not reposted.
                if (remaining > 0) {
                    activity.binding.timeTotalText.text = activity.getString(2131886122, remaining)
                    activity.handler.postDelayed(this, 1000L)
                } else {
                    activity.binding.timeTotalText.text = activity.getString(2131886121)
                }
            }

            else -> {
                val currentItem = activity.currentItem
                // Once there is a current item and fullscreen is not active, the source is
                // released and the activity finishes, which ends the poll. Otherwise the state
                // refreshes and the poll repeats.
                if (currentItem != null && !activity.isFullscreenActive()) {
                    activity.player?.pause()
                    activity.releaseSource()
                    activity.finish()
                } else {
                    activity.updatePlaybackState()
                    activity.handler.postDelayed(this, 1000L)
                }
            }
        }
    }
}
