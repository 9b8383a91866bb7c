/*
 * The references an edited comment keeps when the server answers without its own list: each of
 * the comment's earlier references stays only while the new text still mentions it, as "@" plus
 * its username or "#" plus its title, at most eight, in their earlier order.
 */
package app.references

import com.garvenix.orgs.data.model.CommunityReference

fun mergeAlbumReferences(text: String, references: List<CommunityReference>?): List<CommunityReference> =
    references.orEmpty().filter { ref ->
        (ref.username.isNotBlank() && text.contains("@${ref.username}")) ||
            (ref.title.isNotBlank() && text.contains("#${ref.title}"))
    }.take(8)
