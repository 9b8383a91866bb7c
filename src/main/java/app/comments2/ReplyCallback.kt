/*
 * The comment sheet's reply tap on a comment row: makes the comment the reply target and opens the
 * keyboard on the input.
 */
package app.comments2

import app.base.ActivityBase
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref

class ReplyCallback(
    private val activeReplyRef: Ref.ObjectRef<Comment?>,
    private val binding: CommentInputBinding,
    private val activity: ActivityBase,
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val fallbackUserName: String,
) : (Comment) -> Unit {
    override fun invoke(comment: Comment) {
        setReplyTarget(activeReplyRef, binding, activity, threadRootRef, fallbackUserName, comment)
        showKeyboard(binding, activity)
    }
}
