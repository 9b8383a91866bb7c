/*
 * Episode record holding its number, text metadata, image and Source list, each defaulting to
 * empty or zero.
 */
package com.garvenix.orgs.data.model

data class Episode(
    val id: String = "",
    val number: Int = 0,
    val title: String = "",
    val description: String = "",
    val duration: String = "",
    val downloadas: String = "",
    val playas: String = "",
    val image: String = "",
    val sources: List<Source> = emptyList()
)
