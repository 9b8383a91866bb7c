/*
 * Home section item that pairs one poster with an integer rank.
 */
package app.home.adapter

import com.garvenix.orgs.data.model.Poster

data class Hot(
    val poster: Poster,
    val rank: Int
) : SearchItem()
