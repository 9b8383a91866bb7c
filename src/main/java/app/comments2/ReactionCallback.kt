/*
 * The comment sheet's like (kind 0) and dislike (kind 1) taps on a comment row: each hands the
 * comment and its reaction to handleReactionClick with the sheet's shared state.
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
        handleReactionClick(
            inFlight, scope, commentsRef, adapterRef, activity, changedRef, binding, loadJobRef, type, id,
            highlightHandledRef, highlightComment, comment, if (kind == 0) "like" else "dislike"
        )
    }
}
