/*
 * The comment sheet's more tap on a comment row: makes the comment the selected thread root and
 * shows the selection bar's label with its author (the guest name when blank). clearReply hides
 * the bar again.
 */
package app.comments2

import android.view.View
import app.artwork.setVisible
import app.databinding.CommentInputBinding
import com.garvenix.orgs.data.model.Comment
import kotlin.jvm.internal.Ref

class SelectCallback(
    private val threadRootRef: Ref.ObjectRef<Comment?>,
    private val binding: CommentInputBinding,
    private val fallbackUserName: String,
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
) : (Comment, View) -> Unit {
    override fun invoke(comment: Comment, view: View) {
        threadRootRef.element = comment
        // A row left in edit mode is closed, so the selection acts on the stored comment.
        adapterRef.element?.refreshEditingItem()
        binding.cancelButton.text = comment.user.takeIf { it.isNotBlank() } ?: fallbackUserName
        binding.cancelButton.setVisible(true)
    }
}
