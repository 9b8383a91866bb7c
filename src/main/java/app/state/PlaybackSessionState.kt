/*
 * StreamController's view of the current attempt: the media id it was given and whether playback
 * has started for it.
 */
package app.state

class PlaybackSessionState {
    var id: String = ""
    var hasPlayed: Boolean = false
}
