/*
 * Label and selected flag for one row in a track list.
 */
package app.playback

data class TrackRow(
    val label: String,
    val selected: Boolean
)
