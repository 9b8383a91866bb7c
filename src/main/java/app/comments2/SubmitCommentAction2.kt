/*
 * Posts a comment or reply off the main thread, then resets the compose area and merges the
 * returned comment into the shared list. State is shared with the caller through the Ref holders:
 * busy and sending flags, the comment list, the adapter and pending views. On failure, only the
 * busy flag is cleared and a toast is shown. On success, the input, mentions and reply target are
 * reset before the list is touched. The comments are then always reloaded, whether or not the
 * response carried the new comment.
 */
package app.comments2

import kotlinx.coroutines.CoroutineScope
import android.widget.LinearLayout
import app.artwork.ViewUtils
import app.databinding.CommentInputBinding
import app.mention.MentionSuggestions
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.comment
import app.base.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Writes to any Ref parameter's element are seen by the caller that holds the same Ref, while the
 * plain values fix which post, parent and content this single submit targets.
 */
internal class SubmitCommentAction2(
    private val busyFlag: BooleanRef,
    private val activity: ActivityBase,
    private val binding: CommentInputBinding,
    private val mentionSuggestions: MentionSuggestions,
    private val pendingView: ObjectRef<String>,
    private val pendingPanel: ObjectRef<String>,
    private val submittedComment: Comment?,
    private val commentList: ObjectRef<MutableList<Comment>>,
    private val adapterRef: ObjectRef<CommentAdapter?>,
    private val communityId: String,
    private val postId: String,
    private val parentId: String?,
    private val content: String,
    private val mediaUrl: String?,
    private val onSuccessRef: ObjectRef<Comment?>,
    private val repliesRef: ObjectRef<Comment?>,
    private val errorText: String,
    private val sendingFlag: BooleanRef,
    private val onDone: () -> Unit,
    private val replyHolder: ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val resultFlag: BooleanRef,
    private val sourceTag: String,
) {
    suspend operator fun invoke() {
        // The request runs on the IO dispatcher, and the code after it resumes on the caller's
        // context, where the views below are changed.
        val result = withContext(Dispatchers.IO) {
            RemoteRepository.addComment(communityId, postId, parentId, submittedComment?.id, content, mediaUrl)
        }
        // This is cleared before the result is checked, so a failed post still releases the busy
        // flag.
        busyFlag.element = false
        // A null result and one with ok false are handled alike: a toast, then return, leaving the
        // typed text and reply target untouched.
        if (result == null || !result.ok) {
            ViewUtils.showToast(activity, activity.getString(R.string.comment_add_failed))
            return
        }
        binding.input.setText("")
        mentionSuggestions.referenceViews.clear()
        mentionSuggestions.dismissedTokens.clear()
        mentionSuggestions.populateReferences()
        mentionSuggestions.hideSuggestions()
        pendingView.element = null
        pendingPanel.element = null
        // The null last argument clears the reply target once the post has succeeded.
        setReplyTarget(onSuccessRef, binding, activity, repliesRef, errorText, null)
        clearReply(repliesRef, binding)
        ViewUtils.setVisible(binding.replyBar, false)
        updateSendState(binding)
        sendingFlag.element = true
        // Any exception thrown by onDone is swallowed, so the list update below still runs.
        runCatching { onDone() }
        val comment = result.comment
        // The server accepted the post but sent no comment back, so the local list cannot be
        // patched and a full reload is used instead.
        if (comment == null) {
            reloadComments(binding, scope, activity, communityId, postId,
                sourceTag, resultFlag, replyHolder, commentList, adapterRef)
            return
        }
        // For a reply, the new comment is put first in the parent's replies, so a parent with [r1,
        // r2] becomes [new, r1, r2]. If the parent is no longer in the list, the reply is added at
        // the top level, at index 0.
        if (submittedComment != null) {
            val index = commentList.element.indexOfFirst { it.id == submittedComment.id }
            if (index >= 0) {
                val current = commentList.element[index]
                commentList.element[index] = current.copy(replies = listOf(comment) + current.replies)
            } else {
                commentList.element.add(0, comment)
            }
        } else {
            commentList.element.add(0, comment)
        }
        // The adapter may be null; the shared list is still updated and counted below.
        adapterRef.element?.submitComments(commentList.element)
        updateCommentCount(binding, activity, commentList)
        ViewUtils.setVisible(binding.emptyView, false)
        scrollToLast(adapterRef, binding)
        // The list is reloaded even after the local insert, so it ends up matching the server.
        reloadComments(binding, scope, activity, communityId, postId,
            sourceTag, resultFlag, replyHolder, commentList, adapterRef)
    }
}
