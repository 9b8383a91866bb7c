/*
 * Fetches a post's comments on the IO dispatcher and shows them newest first, but only if the
 * session generation still equals the captured timeout value. A non-blank sortKey is treated as a
 * comment id to scroll to. loadingFlag records that this scroll was scheduled, so later loads skip
 * it. On failure, a snackbar offers a retry that rebuilds the section through setupContent with
 * the same shared refs.
 */
package app.comments2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.artwork.ViewUtils
import app.databinding.CommentInputBinding
import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.data.model.Comment
import app.base.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadCommentsAction(
    private val timeout: Long,
    private val binding: CommentInputBinding,
    private val communityId: String,
    private val postId: String,
    private val commentsRef: ObjectRef<MutableList<Comment>>,
    private val adapterRef: ObjectRef<CommentAdapter?>,
    private val loadingFlag: BooleanRef,
    private val sortKey: String,
    private val activity: ActivityBase,
    private val retryRef: ObjectRef<Job?>,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { FetchCommentsRequest(communityId, postId)() }
        // After a session change, the result is discarded before any view is touched, including
        // the progress indicator.
        if (timeout != SessionStore.sessionGeneration) {
            return
        }
        ViewUtils.setVisibleAnimated(binding.loadingView, false)
        if (result.ok) {
            // Items are sorted by createdAt, descending. For example, values 100, 300, 200 become
            // 300, 200, 100. toMutableList gives the shared ref a list that can be changed in
            // place.
            commentsRef.element = result.items.sortedWith(compareByDescending { it.created_ts }).toMutableList()
            adapterRef.element?.submitComments(commentsRef.element)
            // Scroll once to the requested comment, if any
            if (!loadingFlag.element && !sortKey.isBlank()) {
                // A null adapter and an id not in the list both give -1, which skips the scroll.
                val position = adapterRef.element?.indexOfComment(sortKey) ?: -1
                if (position >= 0) {
                    loadingFlag.element = true
                    // The scroll is posted to the list's queue instead of run now, so it runs
                    // after the current UI work.
                    binding.commentsRecycler.post(DelayedAction(binding, position, 0))
                }
            }
            updateCommentCount(binding, activity, commentsRef)
            ViewUtils.setVisibleAnimated(binding.loadingView, false)
            // The empty state shows only when the loaded list has no items.
            ViewUtils.setVisible(binding.emptyView, commentsRef.element.isEmpty())
        } else {
            showDefaultSnackbar(binding.root) {
                setupContent(binding, scope, activity, communityId, postId, sortKey,
                    loadingFlag, retryRef, commentsRef, adapterRef)
            }
        }
    }
}
