/*
 * One broadcaster of a match: its name, logo, commentator and an own flag.
 */
package com.garvenix.orgs.data.model

data class MatchBroadcast(
    val name: String = "",
    val logo: String = "",
    val commentator: String = "",
    val own: Boolean = false
)
