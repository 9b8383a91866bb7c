/*
 * The views of the reaction bar under a live channel or match: the like and dislike rows (icon
 * and count each, on a shared background), three action rows and the name of the stream playing. bind builds the bar inside the
 * container the screen's layout reserves for it (id reactions).
 */
package databinding

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.R

class ReactionBarBinding(
    @JvmField val root: LinearLayout,
    @JvmField val reactionBackground: LinearLayout,
    @JvmField val likeRow: LinearLayout,
    @JvmField val likeIcon: ImageView,
    @JvmField val likeCount: TextView,
    @JvmField val dislikeRow: LinearLayout,
    @JvmField val dislikeIcon: ImageView,
    @JvmField val dislikeCount: TextView,
    @JvmField val firstActionRow: LinearLayout,
    @JvmField val secondActionRow: LinearLayout,
    @JvmField val thirdAction: LinearLayout,
    @JvmField val streamLabel: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ReactionBarBinding {
            val root = view as LinearLayout
            val context = root.context
            root.removeAllViews()
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            fun row(id: Int): LinearLayout = LinearLayout(context).apply {
                this.id = id
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
            }
            val background = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val likeRow = row(R.id.btn_like)
            val likeIcon = ImageView(context)
            val likeCount = TextView(context)
            likeRow.addView(likeIcon)
            likeRow.addView(likeCount)
            val dislikeRow = row(R.id.btn_dislike)
            val dislikeIcon = ImageView(context)
            val dislikeCount = TextView(context)
            dislikeRow.addView(dislikeIcon)
            dislikeRow.addView(dislikeCount)
            background.addView(likeRow)
            background.addView(dislikeRow)
            root.addView(background)
            val actions = List(3) { row(View.NO_ID).also(root::addView) }
            val streamLabel = TextView(context).also(root::addView)
            return ReactionBarBinding(
                root, background, likeRow, likeIcon, likeCount, dislikeRow, dislikeIcon, dislikeCount,
                actions[0], actions[1], actions[2], streamLabel,
            )
        }
    }
}
