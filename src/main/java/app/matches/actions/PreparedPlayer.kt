/*
 * Whether the match screen's player has its media loaded (buffering, ready or ended), as the
 * screen's callbacks ask before acting on it.
 */
package app.matches.actions

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

val ExoPlayer.isPrepared: Boolean get() = playbackState != Player.STATE_IDLE
