/*
 * The player's overflow menu as TypedHolder's menu callback reads it: the activity that opened it
 * and its entries, each the view the entry clicks and the label it shows (the item id is the index).
 */
package playermenu

import android.app.Activity
import android.view.View

class PopupMenuHandler(
    val activity: Activity,
    val entries: List<Pair<View, String>>,
)
