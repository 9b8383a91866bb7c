/*
 * Groups matches into yesterday, today and tomorrow lists, each empty unless given.
 */
package com.garvenix.orgs.data.model

data class FootballDays(
    val yesterday: List<Match> = emptyList(),
    val today: List<Match> = emptyList(),
    val tomorrow: List<Match> = emptyList(),
) {
    /**
     * Any other day string falls back to today's list.
     */
    fun of(day: String): List<Match> = when (day) {
        "yesterday" -> yesterday
        "tomorrow" -> tomorrow
        else -> today
    }
}
