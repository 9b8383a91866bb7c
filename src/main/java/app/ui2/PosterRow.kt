/*
 * Grid row that carries a single poster for display.
 */
package app.ui2

import com.garvenix.orgs.data.model.Poster

data class PosterRow(val poster: Poster) : GridRow()
