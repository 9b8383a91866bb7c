/*
 * Applies a boolean to one of two targets, chosen by kind. Kind 0 updates the player's skipSilence
 * setting and notifies the player's handler. Any other kind hides a PlayerActivity's controls and
 * re-enables its elapsed-time text, then branches on enabled.
 */
package app.task2

import androidx.media3.exoplayer.ExoPlayer
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.R

class FlagTask(
    val target: Any?,
    val enabled: Boolean,
    val kind: Int
) : Runnable {
    override fun run() {

        when (kind) {
            0 -> {
                val settings = target as ExoPlayer
                // Only a real change is written and sent as message 23, so repeating the same
                // value sends nothing.
                if (settings.skipSilenceEnabled != enabled) {
                    settings.skipSilenceEnabled = enabled
                }
            }
            else -> {
                val player = target as PlayerActivity

                player.hideControlsViews()
                player.binding.timeElapsedText.isEnabled = true

                if (enabled) {
                    player.toastShort(player.getString(R.string.flag_task_toast))
                } else {
                    player.updateAdState()
                }
            }
        }
    }
}
