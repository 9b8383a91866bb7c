/*
 * A tap on the name badge of a comment row: opens the badge's details sheet for the comment's
 * author, through the same kind-0 branch of CommentTransform that the comment sheet uses.
 */
package app.comments2

import android.widget.TextView
import com.garvenix.orgs.data.model.Comment

class CommentBadgeAction(private val comment: Comment, private val kind: Int) : (TextView) -> Unit {
    override fun invoke(view: TextView) {
        CommentTransform(comment, kind).invoke(view)
    }
}
