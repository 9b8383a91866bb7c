/*
 * The selection bar's local action: puts the selected thread root's row into edit mode in the
 * adapter and clears the selection.
 */
package app.comments2

import android.view.View
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref

class SelectionActionListener(
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val binding: CommentInputBinding,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val root = threadRootRef.element ?: return
        val adapter = adapterRef.element ?: return
        clearReply(threadRootRef, binding)
        // A row still in edit mode is closed first, so only one row edits at a time.
        adapter.refreshEditingItem()
        adapter.editingId = root.id
        adapter.indexOfComment(root.id).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
    }
}
