/*
 * The comment sheet's like (kind 0) and dislike (kind 1) taps on a comment row: each runs
 * CommentVoteAction for the comment (its mode 0 is dislike, else like), which hands
 * the vote to handleReactionClick with the sheet's shared state.
 */
package app.comments2

import app.base.ActivityBase
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ReactionCallback(
    private val activity: ActivityBase,
    private val inFlight: LinkedHashSet<String>,
    private val scope: CoroutineScope,
    private val commentsRef: Ref.ObjectRef<MutableList<Comment>>,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
    private val changedRef: Ref.BooleanRef,
    private val binding: CommentInputBinding,
    private val loadJobRef: Ref.ObjectRef<Job?>,
    private val type: String,
    private val id: String,
    private val highlightHandledRef: Ref.BooleanRef,
    private val highlightComment: String,
    private val kind: Int,
) : (Comment) -> Unit {
    override fun invoke(comment: Comment) {
        CommentVoteAction(
            comment, inFlight, scope, commentsRef, adapterRef, activity, changedRef, binding, loadJobRef, type, id,
            highlightHandledRef, highlightComment, if (kind == 0) 1 else 0
        ).invoke()
    }
}

/**
 * CommentVoteAction's vote: handleReactionClick with the sheet's state in the order the action
 * holds it (the comments list, the adapter, the changed flag, the load job, the work's type and id,
 * the highlight flag and the highlighted comment).
 */
@Suppress("UNCHECKED_CAST")
fun applyReaction(
    pendingIds: LinkedHashSet<String>, scope: CoroutineScope, commentsRef: Ref.ObjectRef<*>, adapterRef: Ref.ObjectRef<*>,
    activity: ActivityBase, changedRef: Ref.BooleanRef, binding: CommentInputBinding, loadJobRef: Ref.ObjectRef<*>,
    type: String, id: String, highlightHandledRef: Ref.BooleanRef, highlightComment: String, comment: Comment, reaction: String,
) {
    handleReactionClick(
        pendingIds, scope, commentsRef as Ref.ObjectRef<MutableList<Comment>>, adapterRef as Ref.ObjectRef<CommentAdapter?>,
        activity, changedRef, binding, loadJobRef as Ref.ObjectRef<Job?>, type, id, highlightHandledRef, highlightComment, comment, reaction
    )
}
