/*
 * Views of the sheet MenuClickListener shows (layout sheet_menu_info): the scrolling root that
 * becomes the dialog's content, the close icon and the confirm button.
 */
package app.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garvenix.orgs.R
import androidx.core.view.ViewCompat

class MenuInfoSheetBinding(val root: NestedScrollView) {
    val closeButton: ImageView = ViewCompat.requireViewById(root, R.id.menu_info_close)
    val confirmButton: TextView = ViewCompat.requireViewById(root, R.id.menu_info_confirm)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MenuInfoSheetBinding =
            MenuInfoSheetBinding(inflater.inflate(R.layout.sheet_menu_info, null, false) as NestedScrollView)
    }
}
