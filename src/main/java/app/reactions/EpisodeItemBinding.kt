/*
 * The reactions dock of the live player: the header with the reaction total and the six reaction
 * buttons, each showing its own count (LiveChannelPresenter.bindEngagement fills them).
 */
package app.reactions

import android.widget.TextView
import com.garvenix.orgs.ui.common.IconLabelView

class EpisodeItemBinding(
    val totalText: TextView,
    val likeButton: IconLabelView,
    val loveButton: IconLabelView,
    val supportButton: IconLabelView,
    val angryButton: IconLabelView,
    val sadButton: IconLabelView,
    val laughButton: IconLabelView,
)
