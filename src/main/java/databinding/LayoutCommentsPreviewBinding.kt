/*
 * The comments preview of the detail screen: one view that opens the comments and tells how many
 * there are and what the newest one says.
 */
package databinding

import android.view.View
import android.widget.TextView
import com.garvenix.orgs.R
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
        (root as? TextView)?.text = if (newest == null) root.context.getString(R.string.comment_sheet_empty)
        else root.context.getString(R.string.comments_count_fmt, "${comments.size + replies.size}") + "\n$author: ${newest.content}"
    }

    companion object {
        @JvmStatic
        fun bind(view: View): LayoutCommentsPreviewBinding = LayoutCommentsPreviewBinding(view)
    }
}
