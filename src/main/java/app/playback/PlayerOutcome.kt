/*
 * Pairs a readiness flag with the player's error, if any; toString labels the pair Outcome.
 */
package app.playback

import androidx.media3.common.PlaybackException

data class PlayerOutcome(
    val ready: Boolean,
    val error: PlaybackException?
) {
    override fun toString(): String {
        return "Outcome(ready=$ready, error=$error)"
    }
}
