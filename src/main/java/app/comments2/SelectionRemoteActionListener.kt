/*
 * The selection bar's remote action: deletes the selected thread root through confirmDeleteComment
 * in the sheet's scope, after clearing the selection.
 */
package app.comments2

import android.view.View
import app.base.ActivityBase
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SelectionRemoteActionListener(
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val binding: CommentInputBinding,
    private val activity: ActivityBase,
    private val scope: CoroutineScope,
    private val commentsRef: Ref.ObjectRef<MutableList<Comment>>,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
    private val changedRef: Ref.BooleanRef,
    private val onChanged: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val root = threadRootRef.element ?: return
        clearReply(threadRootRef, binding)
        // confirmDeleteComment stores a new mutable list back into the same holder.
        @Suppress("UNCHECKED_CAST")
        val comments = commentsRef as Ref.ObjectRef<List<Comment>>
        scope.launch {
            confirmDeleteComment(activity, comments, adapterRef, binding, root, changedRef, onChanged)
        }
    }
}
