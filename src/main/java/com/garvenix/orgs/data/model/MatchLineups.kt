/*
 * Pairs home and away player lists; isEmpty is true only when both are empty.
 */
package com.garvenix.orgs.data.model

data class MatchLineups(
    val home: List<MatchLineupPlayer> = emptyList(),
    val away: List<MatchLineupPlayer> = emptyList()
) {
    val isEmpty: Boolean get() = home.isEmpty() && away.isEmpty()
}
