/*
 * The comments preview of the detail screen: one view that opens the comments and tells how many
 * there are and what the newest one says.
 */
package databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import com.garvenix.orgs.data.model.Comment

class LayoutCommentsPreviewBinding(@JvmField val root: View) : ViewBinding {
    override fun getRoot(): View = root

    /** Replies count with the comments; the viewer's own name stands for "you" in the summary. */
    fun show(comments: List<*>, replies: List<*>, userName: String, userId: String) {
        val newest = comments.firstOrNull() as? Comment
        val author = when {
            newest == null -> ""
            userId.isNotEmpty() && newest.user_id == userId -> userName
            else -> newest.user
        }
        root.tag = comments.size + replies.size
        root.contentDescription = if (newest == null) "0" else "${comments.size + replies.size} · $author: ${newest.content}"
    }

    companion object {
        @JvmStatic
        fun bind(view: View): LayoutCommentsPreviewBinding = LayoutCommentsPreviewBinding(view)
    }
}
