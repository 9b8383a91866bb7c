/*
 * Links a track index within a group to its label and selection flag.
 */
package app.playback

data class TrackRef(
    val group: E0.d0_2,
    val track: Int,
    val label: String,
    val selected: Boolean
)
