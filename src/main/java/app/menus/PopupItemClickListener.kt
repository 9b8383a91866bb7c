/*
 * A row of a popup list: a click closes the popup and hands the row's index to onSelect. With kind
 * 1 the popup closes first, so whatever onSelect opens is not covered by it; any other kind hands
 * the index on first and closes afterwards.
 */
package app.menus

import android.view.View
import android.widget.PopupWindow

class PopupItemClickListener(
    private val popup: PopupWindow,
    private val onSelect: (Int) -> Unit,
    private val index: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (kind == 1) {
            popup.dismiss()
            onSelect(index)
        } else {
            onSelect(index)
            popup.dismiss()
        }
    }
}
