/*
 * Bundles the playable sources and title with optional series context, where season and episode
 * indices default to zero.
 */
package app.playback

internal data class Loaded(
    val sources: ArrayList<Episode.Source>,
    val title: String,
    val isSerie: Boolean,
    val genre: String = "",
    val seasons: List<Season> = emptyList(),
    val seasonIndex: Int = 0,
    val episodeIndex: Int = 0
)
