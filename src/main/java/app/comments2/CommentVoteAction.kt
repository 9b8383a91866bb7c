/*
 * Wraps one vote on a comment as a no-argument callback, so the captured state refs, binding and
 * credentials can be handed on and applied later through applyReaction.
 */
package app.comments2

import app.artwork.ActivityBase
import kotlinx.coroutines.CoroutineScope
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

class CommentVoteAction(
    val comment: Comment,
    val pendingIds: LinkedHashSet<String>,
    val scope: CoroutineScope,
    val likeState: ObjectRef<*>,
    val likedFlag: ObjectRef<*>,
    val context: ActivityBase,
    val busy: BooleanRef,
    val binding: CommentInputBinding,
    val replyTarget: ObjectRef<*>,
    val userName: String,
    val userId: String,
    val inFlight: BooleanRef,
    val authToken: String,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Mode 0 sends "dislike"; every other value, not just 1, sends "like".
        when (mode) {
            0 -> applyReaction(pendingIds, scope, likeState, likedFlag, context, busy, binding, replyTarget, userName, userId, inFlight, authToken, comment, "dislike")
            else -> applyReaction(pendingIds, scope, likeState, likedFlag, context, busy, binding, replyTarget, userName, userId, inFlight, authToken, comment, "like")
        }
    }
}
