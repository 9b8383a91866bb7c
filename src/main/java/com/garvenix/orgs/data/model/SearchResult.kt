/*
 * Groups the channel and poster matches of one search, both empty by default.
 */
package com.garvenix.orgs.data.model

data class SearchResult(
    val channels: List<Channel> = emptyList(),
    val posters: List<Poster> = emptyList()
)
