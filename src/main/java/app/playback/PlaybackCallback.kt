/*
 * Applies the outcome of a cast media request to the player screen, and ignores it unless the same
 * remote client is still casting.
 */
package app.playback

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.garvenix.orgs.ui.player.PlayerActivity

class PlaybackCallback(
    private val activity: PlayerActivity,
    private val session: RemoteMediaClient,
    private val token: Long,
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {

    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        val valid = with(activity) {
            castPlayer === session && isCasting
        }
        if (!valid) return

        val tracker = activity.castPositionTracker
        // A result whose token no longer matches the tracker, or one that arrives while the
        // activity is closing, is dropped with no message. A success marks tracking finished and
        // pauses the local player.
        if (token != tracker.token || activity.isFinishing || activity.isDestroyed) return

        if (!result.status.isSuccess || token != tracker.token) {
            activity.showErrorMessage()
            return
        }

        tracker.finished = true
        activity.run {
            player?.pause()
            updatePlayPauseButton()
        }
    }
}
