/*
 * The text a genre is shown by in a joined list (kind 23: the trailer preview's info line).
 */
package app.labels

import com.garvenix.orgs.data.model.Genre

class GenreLabels(private val kind: Int) : (Genre) -> CharSequence {
    override fun invoke(genre: Genre): CharSequence = genre.title
}
