/*
 * Sends a reaction on one comment and reconciles the shared comment list with the server's answer.
 * The session generation captured beforehand is compared with the current one, and a mismatch
 * reloads the whole section instead of patching it. On error, the entry is replaced by the held
 * comment and a message matching the error kind is shown. On success, a copy of originalComment
 * with the new counts and vote takes its place. The finally block removes the id from pendingIds
 * however the call ends, whether it returns, fails or is cancelled.
 */
package app.comments2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.artwork.ViewUtils
import app.databinding.CommentInputBinding
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import app.base.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class CommentReactionAction(
    private val comment: Comment,
    private val token: String,
    private val previousState: Long,
    private val context: ActivityBase,
    private val originalComment: Comment,
    private val changedFlag: BooleanRef,
    private val pendingIds: LinkedHashSet<String>,
    private val binding: CommentInputBinding,
    private val listRef: ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val communityId: String,
    private val postId: String,
    private val commentsRef: ObjectRef<MutableList<Comment>>,
    private val adapterRef: ObjectRef<CommentAdapter?>,
    private val busyFlag: BooleanRef,
    private val commentId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            val repo = RemoteRepository.reactToComment(comment.id, token)
            val nextState = previousState
            // previousState is the generation captured before the call. If it differs now, the
            // session changed while the request was in flight, so the response is dropped and
            // setupContent rebuilds the list.
            if (nextState != SessionStore.sessionGeneration) {
                setupContent(binding, scope, context, communityId, postId, commentId, busyFlag,
                    listRef, commentsRef, adapterRef)
                return
            }
            val result = repo.value
            if (result == null) {
                // The entry with this id is replaced by the comment this action was built with,
                // discarding whatever the entry held in the meantime.
                replaceComment(commentsRef, adapterRef, comment.id) { comment }
                // This when has no else branch, so every CommentReactionError value must have its
                // own message here.
                val errorText = when (repo.error) {
                    Repo.CommentReactionError.CONNECTION -> context.getString(R.string.comment_react_failed_connection)
                    Repo.CommentReactionError.SIGN_IN -> context.getString(R.string.comment_react_needs_sign_in)
                    Repo.CommentReactionError.COMMENT_GONE -> context.getString(R.string.comment_react_failed_gone)
                    Repo.CommentReactionError.NOT_SAVED -> context.getString(R.string.comment_react_failed_not_saved)
                }
                ViewUtils.showToast(context, errorText)
                // Only COMMENT_GONE triggers a reload, because that entry can no longer be
                // patched. Other errors keep the current list.
                if (repo.error == Repo.CommentReactionError.COMMENT_GONE) {
                    setupContent(binding, scope, context, communityId, postId, commentId, busyFlag,
                        listRef, commentsRef, adapterRef)
                }
                return
            }

            // liked takes precedence if both flags are true, and neither flag gives "none".
            val userVote = when {
                result.liked -> "like"
                result.my_reaction == "dislike" -> "dislike"
                else -> "none"
            }
            // The copy starts from originalComment, replacing only the counts and vote fields.
            // liked mirrors result.liked.
            val updated = originalComment.copy(
                likes = result.likes,
                dislikes = result.dislikes,
                my_reaction = userVote,
                liked = result.liked,
            )
            replaceComment(commentsRef, adapterRef, comment.id) { updated }
            // This is set only on the success path. Errors and session changes leave it as it was.
            changedFlag.element = true
        } finally {
            pendingIds.remove(comment.id)
        }
    }
}
