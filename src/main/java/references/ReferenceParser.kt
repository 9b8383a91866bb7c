/*
 * The references a comment's text still names, under the name the comment list calls: the same
 * rule as app.references.mergeAlbumReferences.
 */
package references

import app.references.mergeAlbumReferences
import com.garvenix.orgs.data.model.CommunityReference

object ReferenceParser {
    fun mergeReferences(text: String, references: List<CommunityReference>?): List<CommunityReference> =
        mergeAlbumReferences(text, references)
}
