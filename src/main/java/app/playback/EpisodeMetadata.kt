/*
 * Immutable holder of one playback item's sources, title, artwork, and series, season and episode
 * position.
 */
package app.playback

data class Metadata(
    val sources: ArrayList<*>,
    val title: String,
    val image: String,
    val isSerie: Boolean,
    val seasons: List<*>,
    val season: Int,
    val episode: Int,
    val episodeId: String
)
