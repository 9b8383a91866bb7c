/*
 * A task posted to the player screen, by kind: 2 is the sleep timer running out (playback pauses,
 * the position is saved and the timer is cleared), 13 brings the time bar and its labels up to the
 * player's position.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerActivityTask(private val activity: PlayerActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            2 -> {
                activity.controlsHider = null
                val player = activity.player ?: return
                player.pause()
                activity.isPaused = true
                activity.saveProgress(player.currentPosition)
                activity.updatePlayPauseButton()
            }
            else -> activity.updatePlaybackState()
        }
    }
}
