/*
 * The comment sheet's send button: posts the trimmed input as a comment, or as a reply to the
 * active reply target, in the sheet's scope. sendingRef blocks further taps while the request
 * runs. On success the input, suggestions and reply target are reset, the sheet is marked changed,
 * onChanged runs and the comments are reloaded; on failure only a toast is shown and the input
 * stays for another try.
 */
package app.comments2

import android.view.View
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.databinding.CommentInputBinding
import app.library.SessionStore
import app.mention.MentionSuggestions
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SendClickListener(
    private val onChanged: () -> Unit,
    private val mentionManager: MentionSuggestions,
    private val binding: CommentInputBinding,
    private val scope: CoroutineScope,
    private val activity: ActivityBase,
    private val type: String,
    private val id: String,
    private val fallbackUserName: String,
    private val highlightComment: String,
    private val sendingRef: Ref.BooleanRef,
    private val changedRef: Ref.BooleanRef,
    private val highlightHandledRef: Ref.BooleanRef,
    private val activeReplyRef: Ref.ObjectRef<Comment?>,
    private val sendJobRef: Ref.ObjectRef<Job?>,
    private val sendTimeoutJobRef: Ref.ObjectRef<Job?>,
    private val commentsRef: Ref.ObjectRef<MutableList<Comment>>,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val loadJobRef: Ref.ObjectRef<Job?>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (sendingRef.element) return
        val text = binding.input.text.toString().trim()
        // Whitespace-only input returns before the flag is set, so nothing stays locked.
        if (text.isEmpty()) return
        sendingRef.element = true
        val parent = activeReplyRef.element
        val userName = SessionStore.sp.getString("user_name", "")?.takeIf { it.isNotBlank() } ?: fallbackUserName
        sendJobRef.element = scope.launch {
            try {
                val sent = withContext(Dispatchers.IO) { addCommentCoroutine(id, userName, text, parent, "", "", type) } as Comment?
                if (sent == null) {
                    ViewUtils.showToast(activity, activity.getString(R.string.couldnt_send_try_again))
                    return@launch
                }
                binding.input.setText("")
                mentionManager.hideSuggestions()
                setReplyTarget(activeReplyRef, binding, activity, threadRootRef, fallbackUserName, null)
                changedRef.element = true
                runCatching { onChanged() }
                reloadComments(binding, scope, activity, type, id, highlightComment, highlightHandledRef, loadJobRef, commentsRef, adapterRef)
            } finally {
                // However the send ends, a pending timeout for it is dropped and taps work again.
                sendTimeoutJobRef.element?.cancel()
                sendTimeoutJobRef.element = null
                sendingRef.element = false
            }
        }
    }
}
