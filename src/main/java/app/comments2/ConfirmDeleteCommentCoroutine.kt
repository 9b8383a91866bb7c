/*
 * Deletes a comment on the IO dispatcher. On success it removes the comment from the local list
 * and updates the adapter, the count and the empty view. On failure it only shows a toast and
 * changes no state.
 */
package app.comments2

import app.artwork.ActivityBase
import app.databinding.CommentInputBinding
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteComment(
    context: ActivityBase,
    commentsRef: ObjectRef<List<Comment>>,
    adapterRef: ObjectRef<CommentAdapter?>,
    binding: CommentInputBinding,
    comment: Comment,
    sentFlag: BooleanRef,
    onDone: () -> Unit,
) {
    val success = withContext(Dispatchers.IO) { deleteCommentCoroutine(comment) } as Boolean
    if (!success) {
        ViewUtils.showToast(context, context.getString(R.string.delete_failed))
        return
    }
    ViewUtils.showToast(context, context.getString(R.string.comment_deleted))
    // drop the deleted comment from the top level and from the replies
    val updated = commentsRef.element
        .filterNot { it.id == comment.id }
        .map { if (it.replies.any { r -> r.id == comment.id }) it.copy(replies = it.replies.filterNot { r -> r.id == comment.id }) else it }
    // Only top-level comments and their direct replies are searched.
    commentsRef.element = updated.toMutableList()
    adapterRef.element?.refreshEditingItem()
    adapterRef.element?.submitComments(commentsRef.element)
    updateCommentCount(binding, context, commentsRef)
    ViewUtils.setVisible(binding.emptyView, commentsRef.element.isEmpty())
    // The flag is set only after a successful delete; onDone runs last and any exception it throws
    // is swallowed.
    sentFlag.element = true
    runCatching { onDone() }
}
