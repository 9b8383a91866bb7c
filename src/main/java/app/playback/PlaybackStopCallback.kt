/*
 * Handles the end of an ad playback. A stale or orphaned call is dropped. If the ad did not
 * complete, the failed cue is removed from the ad controller. In every case the media session goes
 * back to the content player and the controls are refreshed.
 */
package app.playback

import androidx.media3.exoplayer.ExoPlayer
import app.ads.Cue
import app.ads.PlayerSlot
import com.garvenix.orgs.ui.player.PlayerActivity

class PlaybackStopCallback(
    private val sessionToken: Long,
    private val activity: PlayerActivity,
    private val played: Cue,
    private val slot: PlayerSlot,
    private val exoPlayer: ExoPlayer,
) : Function1<Boolean, Unit> {

    override fun invoke(completed: Boolean) {
        // A token that differs from the activity's current ad session marks a callback from an
        // earlier ad, so it must not touch the state.
        if (sessionToken != activity.adSessionToken || activity.isFinishing || activity.isDestroyed) return

        activity.isAdPlaying = false
        activity.isPaused = false

        if (!completed) {
            val id = played.id
            val controller = activity.adController
            controller.loadedCues.remove(id)
            if (controller.activeCueId == id) {
                controller.activeCueId = null
            }
            if (controller.playedCueIds.contains(id)) {
                controller.nextCue = null
            }
            // For an active-playback slot, auto start is allowed to run again; otherwise the
            // failedSources entry keyed by the slot's delayMs is removed.
            if (slot.activePlayback) {
                activity.autoStartDone = false
            } else {
                activity.failedSources.remove(slot.delayMs)
            }
        }

        // This runs for both outcomes, after the ad flags are cleared.
        activity.mediaSession2.reattach(sessionToken, exoPlayer)
        activity.syncPlaybackState()
        activity.updateAdMarkers()
        activity.updatePlayPauseButton()
        activity.scheduleHideControls()
    }
}
