/*
 * Holds one page of a season's episodes with paging fields; missing values default to offset 0,
 * page size 20, ascending order and empty lists.
 */
package com.garvenix.orgs.data.model

data class EpisodePage(
    val schema: Int = 0,
    val seasons: List<Season> = emptyList(),
    val season: Int = 0,
    val total: Int = 0,
    val offset: Int = 0,
    val size: Int = 20,
    val order: String = "asc",
    val target_position: Int = -1,
    val revision: String = "",
    val missing: Boolean = false,
    val episodes: List<Episode> = emptyList()
)
