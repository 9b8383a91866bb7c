/*
 * Click handler that wraps every captured parameter, unchanged, into a new SubmitCommentAction and
 * hands it to AuthSession.requireSignIn instead of running it directly.
 */
package app.comments2

import android.view.View
import app.artwork.ActivityBase
import app.auth.AuthSession
import kotlinx.coroutines.CoroutineScope
import app.databinding.CommentInputBinding
import app.mention.MentionSuggestions
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

class ReplyClickListener(
    val action: () -> Unit,
    val mention: MentionSuggestions,
    val binding: CommentInputBinding,
    val scope: CoroutineScope,
    val context: ActivityBase,
    val postId: String,
    val userName: String,
    val mediaUrl: String,
    val mediaType: String,
    val submitting: BooleanRef,
    val sent: BooleanRef,
    val finished: BooleanRef,
    val commentRef: ObjectRef<Comment?>,
    val lastDraftKey: ObjectRef<String>,
    val draftIdRef: ObjectRef<String>,
    val pendingIdsRef: ObjectRef<*>,
    val repliesRef: ObjectRef<*>,
    val listRef: ObjectRef<*>,
    val stateRef: ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A new action object is built on each click, but the refs it receives are shared, so the
        // submitting flag and the stored draft id carry over between clicks.
        AuthSession.requireSignIn(context, SubmitCommentAction(action, mention, binding, scope, context, postId, userName, mediaUrl, mediaType, submitting, sent, finished, commentRef, lastDraftKey, draftIdRef, pendingIdsRef, repliesRef, listRef, stateRef))
    }
}
