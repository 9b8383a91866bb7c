/*
 * Holds a season's title and episodes; count is stored separately from the episodes list size.
 */
package com.garvenix.orgs.data.model

data class Season(
    val id: Int = 0,
    val title: String = "",
    val count: Int = 0,
    val episodes: List<Episode> = emptyList()
)
