/*
 * A merged view binding under its short name, as the player's click listener uses it: built from
 * the season sheet's views (sheet_player_options: root, episode list, season tabs, close button,
 * title), or, through k, from the small menu sheet (MenuInfoSheetBinding: scrolling root, close
 * icon, confirm button). H is the root, J the list (the scrolling root for the menu sheet), K the
 * close button, I the title or confirm text, L the season tabs.
 */
package android.support.v4.media.session

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.databinding.MenuInfoSheetBinding
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

class r_2 private constructor(
    @JvmField val H: View,
    @JvmField val I: TextView,
    @JvmField val J: View,
    @JvmField val K: ImageView,
    @JvmField val L: LinearLayout?,
) {
    constructor(root: LinearLayout, list: FocusSafeRecyclerView, tabs: LinearLayout, close: ImageView, title: TextView) :
        this(root, title, list, close, tabs)

    companion object {
        @JvmStatic
        fun k(inflater: LayoutInflater): r_2 = MenuInfoSheetBinding.inflate(inflater).let {
            r_2(it.root, it.confirmButton, it.root, it.closeButton, null)
        }
    }
}
