/*
 * Routes broadcast intents to a PlayerActivity, and receiverMode picks which actions are handled.
 * Mode 0 reacts only to AUDIO_BECOMING_NOISY, while any other mode handles the picture-in-picture
 * rewind, toggle and forward actions and then refreshes the picture-in-picture parameters.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.media3.common.util.UnstableApi
import com.garvenix.orgs.ui.player.PlayerActivity

@UnstableApi
internal class PlayerControlReceiver(private val activity2: PlayerActivity, val receiverMode: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (this.receiverMode) {
            0 -> {
                if (intent?.action == "android.media.AUDIO_BECOMING_NOISY") {
                    // Pending state is cleared before G() is called on the player; a null player
                    // skips the call.
                    this.activity2.clearPendingState()
                    this.activity2.player?.pause()
                }
            }
            else -> {
                when (intent?.action) {
                    "com.garvenix.orgs.pip.REWIND" -> {
                        // Each of these actions runs only while isAttached is false; the seeks
                        // move 10000 ms back or forward.
                        if (!this.activity2.isAttached) {
                            this.activity2.seekBy(-10000L)
                        }
                    }
                    "com.garvenix.orgs.pip.TOGGLE" -> {
                        if (!this.activity2.isAttached) {
                            this.activity2.togglePlayPause()
                        }
                    }
                    "com.garvenix.orgs.pip.FORWARD" -> {
                        if (!this.activity2.isAttached) {
                            this.activity2.seekBy(10000L)
                        }
                    }
                }
                // Runs after every intent in this mode, including unknown or null actions and ones
                // skipped because of isAttached.
                this.activity2.updatePictureInPictureParams()
            }
        }
    }
}
