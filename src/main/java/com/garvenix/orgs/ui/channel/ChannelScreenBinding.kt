/*
 * The views of the channel screen (layout activity_channel), in the order ChannelActivity finds
 * them: the header, the sources row, the reaction bar, the live player and the related list.
 */
package com.garvenix.orgs.ui.channel

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.databinding.LivePlayerBinding
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import databinding.ReactionBarBinding

class ChannelScreenBinding(
    val root: LinearLayout,
    val backButton: ImageView,
    val sourcesContainer: LinearLayout,
    val reactions: ReactionBarBinding,
    val player: LivePlayerBinding,
    val descriptionLabel: TextView,
    val qualityLabel: TextView,
    val statusLabel: TextView,
    val menuButton: ImageView,
    val subtitle: TextView,
    val title: TextView,
    val content: NestedScrollView,
    val headerTitle: TextView,
    val relatedList: FocusSafeRecyclerView,
) {
    /** The status label as app/account/AdViewHolder.kt (kind 2) names it: it shows the viewers. */
    val viewersLabel: TextView get() = statusLabel
}
