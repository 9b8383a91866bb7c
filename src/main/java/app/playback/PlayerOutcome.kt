/*
 * Pairs a readiness flag with an optional HTTP error; toString labels the pair Outcome.
 */
package app.playback

import app.media.HttpErrorCarrier

data class PlayerOutcome(
    val ready: Boolean,
    val error: HttpErrorCarrier?
) {
    override fun toString(): String {
        return "Outcome(ready=$ready, error=$error)"
    }
}
