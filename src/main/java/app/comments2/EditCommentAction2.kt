/*
 * Saves an edited comment's text on a background thread and, on success, swaps the edited comment
 * into the shared result list through replaceComment. The adapter, the list and the updated flag
 * arrive in Ref holders, so they are read and written in place. A failed save shows a message and
 * leaves them all untouched.
 */
package app.comments2

import androidx.appcompat.app.AppCompatActivity
import app.artwork.ViewUtils
import app.references.mergeAlbumReferences
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun editCommentAction2(
    activity: AppCompatActivity,
    handler: Ref.ObjectRef<CommentAdapter?>,
    comment: Comment,
    status: String,
    results: Ref.ObjectRef<MutableList<Comment>>,
    updated: Ref.BooleanRef,
    onComplete: () -> Unit,
) {
    // Only the Repo call runs on the IO dispatcher; the code after it resumes on the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        EditCommentAction(comment, status)()
    }

    if (!result.ok) {
        ViewUtils.showToast(
            activity,
            activity.getString(R.string.failed_to_update_comment)
        )
        return
    }

    handler.element?.refreshEditingItem()

    val commentId = comment.id
    // Prefer the references returned by the server, otherwise rebuild them from the new text
    val refs = result.comment?.references ?: mergeAlbumReferences(status, comment.references)
    val updatedComment = comment.copy(content = status, references = refs)

    // Kind 1 makes the transform return this edited comment whole, in place of the listed one.
    val transform = CommentTransform(updatedComment, kind = 1)
    replaceComment(results, handler, commentId, transform as (Comment) -> Comment)

    updated.element = true
    // runCatching swallows any exception from onComplete, so the updated flag stays set even if
    // the callback fails.
    runCatching { onComplete() }
}
