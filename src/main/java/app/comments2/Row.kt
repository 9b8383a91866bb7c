/*
 * Pairs a comment with whether it is shown as a reply.
 */
package app.comments2

import com.garvenix.orgs.data.model.Comment

data class Row(
    val comment: Comment,
    val reply: Boolean
)
