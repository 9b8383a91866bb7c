package playback

import java.io.Serializable

/** Told of the player's messages, each a code with an optional payload. */
interface PlaybackCallback {
    fun onMessage(code: Int, payload: Serializable?)
}
