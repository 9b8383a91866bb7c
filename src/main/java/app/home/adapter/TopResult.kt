/*
 * Home list item showing a single poster as the top search result.
 */
package app.home.adapter

import com.garvenix.orgs.data.model.Poster

data class TopResult(val poster: Poster) : SearchItem()
