/*
 * Links a track index within a group to its label and selection flag.
 */
package app.playback

data class TrackRef(
    val group: androidx.media3.common.Tracks.Group,
    val track: Int,
    val label: String,
    val selected: Boolean
)
