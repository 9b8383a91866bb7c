/*
 * Routes a click to one of the adapter's comment handlers, chosen by action: 0 user, 1 like, 2
 * reply, anything else reaction.
 */
package app.comments2

import android.view.View
import com.garvenix.orgs.data.model.Comment

class CommentActionListener(
    private val handler: CommentAdapter,
    private val comment: Comment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Only the reaction handler gets the clicked view, which must be non-null there.
        when (action) {
            0 -> handler.userClickHandler.invoke(comment)
            1 -> handler.likeClickHandler.invoke(comment)
            2 -> handler.replyClickHandler.invoke(comment)
            else -> handler.reactionClickHandler.invoke(comment, view!!)
        }
    }
}
