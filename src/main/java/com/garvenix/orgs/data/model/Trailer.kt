/*
 * Holds a trailer's numeric id, type label and URL, all defaulted.
 */
package com.garvenix.orgs.data.model

data class Trailer(
    val id: Int = 0,
    val type: String = "",
    val url: String = ""
)
