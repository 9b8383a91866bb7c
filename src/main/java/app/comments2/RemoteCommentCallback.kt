/*
 * The comment sheet's save of an edited comment row: hands the comment and the row's edited text to
 * editCommentAction2 in the sheet's scope, with the shared adapter, list and changed flag, and
 * onChanged to run once the server took the edit.
 */
package app.comments2

import app.base.ActivityBase
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteCommentCallback(
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
    private val scope: CoroutineScope,
    private val activity: ActivityBase,
    private val commentsRef: Ref.ObjectRef<MutableList<Comment>>,
    private val changedRef: Ref.BooleanRef,
    private val onChanged: () -> Unit,
) : (Comment, CharSequence) -> Unit {
    override fun invoke(comment: Comment, text: CharSequence) {
        scope.launch {
            editCommentAction2(activity, adapterRef, comment, text.toString(), commentsRef, changedRef, onChanged)
        }
    }
}
