/*
 * Sends the text typed in the comment input as a new comment, or as a reply when commentRef holds
 * a parent, by launching submitComment in the activity scope. The submitting flag is set here
 * before launching, and the shared refs are passed on for submitComment to update. The request id
 * lives in draftIdRef across calls, keyed by lastDraftKey.
 */
package app.comments2

import app.artwork.ActivityBase
import kotlinx.coroutines.CoroutineScope
import app.databinding.CommentInputBinding
import app.library.SessionStore
import app.mention.MentionSuggestions
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.JsonMapper
import java.util.UUID
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch

class SubmitCommentAction(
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
) : () -> Unit {
    override fun invoke() {
        // Any further tap is ignored while a submission is already under way.
        if (submitting.element) return
        val text = binding.input.text.toString().trim()
        // Whitespace-only input returns before the flag is set, so nothing stays locked.
        if (text.isEmpty()) return
        submitting.element = true
        val parent = commentRef.element

        // A suggested reference is kept only if "#title" appears in the input; the match is
        // case-sensitive.
        val matched = mention.referenceViews.filter { mention.binding.input.text.toString().contains("#${it.title}", false) }
        // At most the last eight matches, in suggestion order, are serialised.
        val recent = matched.takeLast(8)
        val refsJson = JsonMapper.gson.toJson(recent)

        val userId = SessionStore.sp.getString("user_id", "") ?: ""
        // For example, sending the same text with the same references to the same parent again
        // reuses the previous draftId, while any change to them creates a new UUID.
        val draftKey = "$userId|${parent?.id}|$text|$refsJson"
        // the request id is kept while the same content is submitted again
        if (lastDraftKey.element != draftKey || draftIdRef.element == null) {
            draftIdRef.element = UUID.randomUUID().toString()
            lastDraftKey.element = draftKey
        }
        val draftId = requireNotNull(draftIdRef.element)

        scope.launch {
            SubmitCommentAction2(
                submitting, context, binding, mention, draftIdRef, lastDraftKey, parent, pendingIdsRef.typed(), repliesRef.typed(),
                postId, userName, text, refsJson, draftId, commentRef, listRef.typed(), mediaUrl, sent, action, stateRef.typed(),
                scope, finished, mediaType,
            )()
        }
    }
}

/** The sheet's list, adapter, thread and load-job holders come through as ObjectRef<*>; SubmitCommentAction2 reads them typed. */
@Suppress("UNCHECKED_CAST")
private fun <T> ObjectRef<*>.typed(): ObjectRef<T> = this as ObjectRef<T>
