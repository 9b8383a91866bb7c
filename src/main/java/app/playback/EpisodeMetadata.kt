/*
 * Immutable holder of one playback item's sources, title, artwork, and series, season and episode
 * position.
 */
package app.playback

data class EpisodeMetadata(
    val sources: ArrayList<com.garvenix.orgs.data.model.Source>,

    val title: String,
    val image: String,
    val isSerie: Boolean,
    val seasons: List<*>,
    val season: Int,
    val episode: Int,
    val episodeId: String
)
