/*
 * Reacts to player callbacks for one of two targets chosen by kind: with kind 0 the target is an
 * UpdateScheduler whose handler receives message 1 when certain events arrive, and any other kind
 * casts the target to the ExoPlayer and works with the shared RadioSession state. The other
 * callbacks keep Player.Listener's empty defaults. On an error the radio path advances
 * RadioSession.currentIndex through streamUrls and starts the next stream, and it marks the
 * session failed once no URLs are left.
 * Kind 0's onEvents arm, a copy of Media3's PlayerNotificationManager listener (its private handler), that nothing builds, is not kept.
 */
package app.ui

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import radio.RadioSession

// kind 0 schedules an update on relevant player events; other kinds drive the radio session
class PlayerEventListener(val kind: Int, val target: Any) : Player.Listener {

    override fun onEvents(player: Player, events: Player.Events) {
        when (kind) {
            else -> {}
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        when (kind) {
            0 -> {}
            else -> {
                // Every change refreshes the notifier and reports a state change, whatever the
                // flag's value.
                RadioSession.refreshState()
                RadioSession.notifyListeners()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        when (kind) {
            0 -> {}
            else -> {
                // With three URLs and currentIndex 1, next is 2, so the third URL is tried; at
                // currentIndex 2, next equals size and the failure path runs.
                val next = RadioSession.currentIndex + 1
                val size = (RadioSession.streamUrls as List<*>).size
                val player = target as ExoPlayer
                if (next < size) {
                    // try the next stream
                    RadioSession.currentIndex++
                    player.setMediaItem(MediaItem.fromUri((RadioSession.streamUrls as List<*>)[RadioSession.currentIndex] as String))
                    player.prepare()
                    player.playWhenReady = true
                    return
                }
                // After the last URL fails, failed is set and playback is stopped before the
                // notifier and state listeners are updated.
                RadioSession.failed = true
                player.playWhenReady = false
                RadioSession.refreshState()
                RadioSession.notifyListeners()
            }
        }
    }
}
