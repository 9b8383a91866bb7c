/*
 * The send that SubmitCommentAction launches: it posts the text, as a reply when parent is set,
 * with its community references and the request id that makes a resend of the same draft one
 * comment. On success the draft is forgotten, the input and reply target are cleared, sent is set
 * and action runs (the sheet reloads); on failure a toast asks to try again and the draft id stays
 * for the next tap. However it ends, the submitting flag is cleared and finished is set.
 */
package app.comments2

import app.artwork.ActivityBase
import app.artwork.ViewUtils
import app.databinding.CommentInputBinding
import app.mention.MentionSuggestions
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitComment(
    submitting: BooleanRef,
    context: ActivityBase,
    binding: CommentInputBinding,
    mention: MentionSuggestions,
    draftIdRef: ObjectRef<String>,
    lastDraftKey: ObjectRef<String>,
    parent: Comment?,
    pendingIdsRef: ObjectRef<*>,
    repliesRef: ObjectRef<*>,
    postId: String,
    userName: String,
    text: String,
    refsJson: String,
    draftId: String,
    commentRef: ObjectRef<Comment>,
    listRef: ObjectRef<*>,
    mediaUrl: String,
    sent: BooleanRef,
    action: () -> Unit,
    stateRef: ObjectRef<*>,
    scope: CoroutineScope,
    finished: BooleanRef,
    mediaType: String,
) {
    try {
        val comment = withContext(Dispatchers.IO) {
            runCatching {
                RemoteRepository.submitComment(postId, userName, text, parent?.id, refsJson, draftId, mediaUrl, mediaType)
            }.getOrNull()
        }
        if (comment == null) {
            ViewUtils.showToast(context, context.getString(R.string.couldnt_send_try_again))
            return
        }
        draftIdRef.element = null
        lastDraftKey.element = null
        binding.input.setText("")
        mention.hideSuggestions()
        commentRef.element = null
        sent.element = true
        runCatching { action() }
    } finally {
        submitting.element = false
        finished.element = true
    }
}
