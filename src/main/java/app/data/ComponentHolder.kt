/*
 * The comments row of the channel screen: shows the channel's latest comments in its container
 * (ChannelListRefresher hands them in, a new channel starts it empty), and a tap on the row opens
 * the full comments sheet through onOpen.
 */
package app.data

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment

class ComponentHolder(
    private val context: Context,
    private val container: LinearLayout,
    private val onOpen: () -> Any?,
) {
    init {
        container.setOnClickListener { onOpen() }
    }

    fun sendComments(comments: List<Comment>) {
        container.removeAllViews()
        comments.forEach { comment ->
            container.addView(TextView(context).apply {
                text = "${comment.user}: ${comment.content}"
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            })
        }
    }
}
