/*
 * One named statistic with its home and away values kept as strings.
 */
package com.garvenix.orgs.data.model

data class MatchStat(
    val name: String = "",
    val home: String = "",
    val away: String = ""
)
