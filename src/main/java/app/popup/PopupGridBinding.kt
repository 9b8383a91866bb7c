/*
 * The views of the player's poster-grid sheet (layout sheet_player_sources), bound by
 * PlayerClickListener2: the root, the message line, the grid, the close button and the title.
 */
package app.popup

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

class PopupGridBinding(
    val root: LinearLayout,
    val messageText: TextView,
    val recyclerView: FocusSafeRecyclerView,
    val closeButton: ImageView,
    val titleText: TextView,
)
