/*
 * The views of the reaction bar under a live channel or match: the like and dislike rows (icon,
 * word and count each, on a shared background), three action rows (picture over word, CHANNEL_ACTIONS or MATCH_ACTIONS) and the name
 * of the stream playing. bind builds the bar inside the container the screen's layout reserves for it (id reactions).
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
        /** The live channel's three actions (ChannelActionAction 7, 9, 10): reload, share, options; picture and word each. */
        val CHANNEL_ACTIONS = listOf(
            R.drawable.ic_refresh_placeholder to R.string.directory_reload,
            R.drawable.ic_share_placeholder to R.string.post_live_comment_us,
            R.drawable.ic_menu_placeholder to R.string.action_menu,
        )

        /** The match's three actions (MatchActionLambda 1, 10, 14): watch, options, its channel. */
        val MATCH_ACTIONS = listOf(
            R.drawable.ic_play_circle to R.string.txt_play,
            R.drawable.ic_menu_placeholder to R.string.action_menu,
            R.drawable.ic_channel to R.string.error_support_screen_channels,
        )

        @JvmStatic
        @JvmOverloads
        fun bind(view: View, actions: List<Pair<Int, Int>> = CHANNEL_ACTIONS): ReactionBarBinding {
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
            val dp = context.resources.displayMetrics.density
            val background = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // Each reaction: its picture, its word and its count (shown once above zero), padded on the pill.
            fun word(text: Int) = TextView(context).apply {
                setText(text); textSize = 12f; setTextColor(context.getColor(R.color.text_color))
                setPadding((4 * dp).toInt(), 0, (4 * dp).toInt(), 0)
            }
            val likeRow = row(R.id.btn_like)
            val likeIcon = ImageView(context)
            val likeCount = TextView(context)
            likeRow.addView(likeIcon)
            likeRow.addView(word(R.string.comments_react_like))
            likeRow.addView(likeCount)
            val dislikeRow = row(R.id.btn_dislike)
            val dislikeIcon = ImageView(context)
            val dislikeCount = TextView(context)
            dislikeRow.addView(dislikeIcon)
            dislikeRow.addView(word(R.string.detail_dislike))
            dislikeRow.addView(dislikeCount)
            listOf(likeRow, dislikeRow).forEach { it.setPadding((8 * dp).toInt(), (4 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt()) }
            background.addView(likeRow)
            background.addView(dislikeRow)
            root.addView(background)
            // Each action: its picture over its word, 8dp apart from its neighbours.
            val rows = actions.map { (icon, word) ->
                row(View.NO_ID).also { action ->
                    action.orientation = LinearLayout.VERTICAL
                    action.gravity = Gravity.CENTER
                    action.setPadding((8 * dp).toInt(), (4 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt())
                    action.addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams((24 * dp).toInt(), (24 * dp).toInt()))
                    action.addView(TextView(context).apply { setText(word); textSize = 11f }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    root.addView(action)
                }
            }
            val streamLabel = TextView(context).also(root::addView)
            streamLabel.setPadding((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
            return ReactionBarBinding(
                root, background, likeRow, likeIcon, likeCount, dislikeRow, dislikeIcon, dislikeCount,
                rows[0], rows[1], rows[2], streamLabel,
            )
        }
    }
}
