/*
 * StreamController's view of the current attempt: the media id it was given and whether playback
 * has started for it.
 */
package app.state

class PlaybackSessionState {
    var id: String = ""
    var hasPlayed: Boolean = false
    /** Where the stream starts: the player's default position unless a start was given. */
    var initialPositionMs: Long = androidx.media3.common.C.TIME_UNSET
}
