/*
 * Home section item that wraps one poster and takes a single grid span.
 */
package app.home.adapter

import com.garvenix.orgs.data.model.Poster

data class Cell(
    val poster: Poster
) : SearchItem()
