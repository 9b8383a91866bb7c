/*
 * Describes one quality choice: a source index, track references, or automatic selection.
 */
package app.playback

data class QualityOption(
    val label: String,
    val source: Int? = null,
    val tracks: List<TrackRef> = emptyList(),
    val automatic: Boolean = false
)
