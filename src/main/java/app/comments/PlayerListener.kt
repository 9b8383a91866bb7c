/*
 * Follows the player of a media dialog, selected by kind: 0 the ad dialog (PlayerDialog, whose
 * views are a ConstraintBinding), 1 the detail screen's preview (MediaPreviewDialog, its
 * MediaPreviewViews). A ready player hides the loading indicator; a player that fails hands the
 * page URL to the dialog's web view instead.
 */
package app.comments

import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.databinding.ConstraintBinding
import app.detail.MediaPreviewDialog
import app.detail.MediaPreviewViews

class PlayerListener(
    private val kind: Int,
    private val owner: Any,
    private val binding: Any,
    private val url: String,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (kind) {
            0 -> {
                val dialog = owner as PlayerDialog
                val views = binding as ConstraintBinding
                val ready = playbackState == Player.STATE_READY
                dialog.isPlayerReady = ready || dialog.isPlayerReady
                dialog.isLoading = playbackState == Player.STATE_BUFFERING
                views.playerLoading.visibility = if (dialog.isLoading) View.VISIBLE else View.GONE
                dialog.updateCountdown()
            }
            else -> {
                val dialog = owner as MediaPreviewDialog
                val views = binding as MediaPreviewViews
                (views.progressBar as View).visibility =
                    if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                dialog.updatePlayIcon()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (kind == 1) (owner as MediaPreviewDialog).updatePlayIcon()
    }

    override fun onVolumeChanged(volume: Float) {
        if (kind == 0) (owner as PlayerDialog).updateVolumeIcon(binding as ConstraintBinding)
    }

    /** The stream could not be played: the page behind it is shown in the web view. */
    override fun onPlayerError(error: PlaybackException) {
        when (kind) {
            0 -> (owner as PlayerDialog).showWebPage(binding as ConstraintBinding, url)
            else -> (owner as MediaPreviewDialog).loadWebPage(url)
        }
    }
}
