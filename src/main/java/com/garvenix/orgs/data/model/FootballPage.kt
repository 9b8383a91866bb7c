/*
 * Holds one day's football listing, with leagues, live matches, items and paging fields; day
 * defaults to "today".
 */
package com.garvenix.orgs.data.model

data class FootballPage(
    val day: String = "today",
    val leagues: List<MatchLeague> = emptyList(),
    val live: List<Match> = emptyList(),
    val items: List<Match> = emptyList(),
    val hasMore: Boolean = false,
    val total: Int = 0,
)
