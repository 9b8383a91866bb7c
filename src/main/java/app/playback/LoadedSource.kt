/*
 * Bundles the playable sources and title with optional series context, where season and episode
 * indices default to zero.
 */
package app.playback

import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source

data class LoadedSource(
    val sources: ArrayList<Source>,
    val title: String,
    val isSeries: Boolean,

    val genre: String = "",
    val seasons: List<Season> = emptyList(),
    val seasonIndex: Int = 0,
    val episodeIndex: Int = 0
)
