/*
 * StreamController's listener on its player. An error goes to onError, which matches it to the
 * current attempt by media id; the first time the current attempt plays, playbackParams.hasPlayed
 * is set, which onError's retry and source-switch rules and rememberSource read.
 */
package app.playback

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerEventListener(private val controller: StreamController) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) = controller.onError(error)

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying || controller.released) return
        val params = controller.playbackParams
        if (params.id.isNotEmpty() && controller.player.currentMediaItem?.mediaId == params.id) {
            params.hasPlayed = true
        }
    }
}
