/*
 * Pairs an episode with the number it is shown under in a list.
 */
package app.detail

import com.garvenix.orgs.data.model.Episode

data class EpisodeRow(
    val number: Int,
    val episode: Episode,
)
