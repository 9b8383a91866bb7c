/*
 * Describes one slide by text, image, type and url, with an optional linked Poster.
 */
package com.garvenix.orgs.data.model

data class Slide(
    val id: Int = 0,
    val title: String = "",
    val image: String = "",
    val type: String = "",
    val url: String = "",
    val poster: Poster? = null
)
