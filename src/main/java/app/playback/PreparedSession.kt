/*
 * What PlaybackLoader.load prepares for one post: its playable sources, the title and image to
 * show, and for a series the seasons with the indexes and id of the episode to play (empty and 0
 * for a film). The source picker offers these sources and the player starts from them.
 */
package app.playback

import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source

data class PreparedSession(
    val sources: List<Source>,
    val title: String,
    val image: String,
    val isSerie: Boolean,
    val seasons: List<Season>,
    val seasonIndex: Int,
    val episodeIndex: Int,
    val episodeId: String,
)
