/*
 * Callable whose result depends on kind. Kind 0 opens a badge details sheet using a TextView's
 * context. Kind 1 returns the held comment instead of the input. Any other kind copies only the
 * counts and reactions onto the input comment.
 */
package app.comments2

import android.widget.TextView
import app.ui2.UiUtils
import com.garvenix.orgs.data.model.Comment

class CommentTransform(
    val comment: Comment,
    val kind: Int
) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? {
        return when (kind) {
            0 -> {
                val view = v as TextView
                UiUtils.showBadgeDetailsSheet(
                    context = view.context,
                    badgeName = comment.name_badge,
                    isSubscribed = comment.subscribed,
                    userId = comment.user_id
                )
                Unit
            }

            1 -> {
                // The cast only checks that v is a Comment; its value is then discarded.
                v as Comment
                comment
            }

            else -> {
                val it = v as Comment
                val liked = comment.liked
                val reaction = comment.my_reaction
                // Text and the other fields of the input comment are kept, so a reaction update
                // does not overwrite them.
                it.copy(
                    likes = comment.likes,
                    dislikes = comment.dislikes,
                    my_reaction = reaction,
                    liked = liked
                )
            }
        }
    }
}
