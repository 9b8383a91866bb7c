/*
 * Reacts to status callbacks from the cast player by syncing the activity's position tracker and
 * play/pause button. It acts only when this listener's player is the activity's active cast player
 * and is playing the activity's current URL.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class PlayerStateListener(private val activity: PlayerActivity, private val player: RemoteMediaClient) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        if (activity.castPlayer !== player || !activity.isCasting) {
            return
        }
        val currentMediaInfo = player.getMediaInfo()
        // A missing media info maps to null, and a missing URL maps to an empty string, so neither
        // matches a set currentUrl.
        if (!(if (currentMediaInfo != null) (currentMediaInfo.contentId ?: "") else null).equals(activity.currentUrl)) {
            return
        }
        // This state combination shows the error message and skips the position update.
        if (player.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && player.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
            activity.showErrorMessage()
            return
        }
        val position = player.getApproximateStreamPosition()
        val playing = player.isPlaying() || player.isBuffering()

        val tracker = activity.castPositionTracker
        if (tracker.enabled) {
            // A negative position is clamped to 0 before it reaches the tracker.
            tracker.position = position.coerceAtLeast(0L)
            tracker.playing = playing
        }
        activity.updatePlayPauseButton()
    }
}
