/*
 * One lineup entry; number and rating stay strings, and substitute defaults to false.
 */
package com.garvenix.orgs.data.model

data class MatchLineupPlayer(
    val name: String = "",
    val number: String = "",
    val position: String = "",
    val substitute: Boolean = false,
    val photo: String = "",
    val rating: String = ""
)
