/*
 * A league record whose fields default to empty strings and zero.
 */
package com.garvenix.orgs.data.model

data class MatchLeague(
    val id: String = "",
    val name: String = "",
    val key: String = "",
    val count: Int = 0
)
