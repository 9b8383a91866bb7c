/*
 * The comment sheet's input icon: while a comment is selected as thread root, brings its row back
 * into view in the comment list. With no selection, or a row no longer listed, it does nothing.
 */
package app.comments2

import android.view.View
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref

class InputIconClickListener(
    private val binding: CommentInputBinding,
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val root = threadRootRef.element ?: return
        val index = adapterRef.element?.indexOfComment(root.id) ?: return
        if (index >= 0) binding.commentsRecycler.smoothScrollToPosition(index)
    }
}
