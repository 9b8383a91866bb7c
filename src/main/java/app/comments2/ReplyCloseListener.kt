/*
 * The close button of the comment sheet's reply bar: drops the reply target, so the input adds a
 * top-level comment again.
 */
package app.comments2

import android.view.View
import app.base.ActivityBase
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref

class ReplyCloseListener(
    private val activeReplyRef: Ref.ObjectRef<Comment?>,
    private val binding: CommentInputBinding,
    private val activity: ActivityBase,
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val fallbackUserName: String,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        setReplyTarget(activeReplyRef, binding, activity, threadRootRef, fallbackUserName, null)
    }
}
