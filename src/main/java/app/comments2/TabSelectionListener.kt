/*
 * Click on one option row of the comment sheet: makes that row the chosen one (selection holds
 * its index) and restyles every row, the chosen one with the selected background and its check.
 */
package app.comments2

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import com.garvenix.orgs.R

class TabSelectionListener(
    val selection: Ref.IntRef,
    val index: Int,
    val rows: List<LinearLayout>,
    val indicators: List<ImageView>,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        selection.element = index
        for (i in rows.indices) {
            rows[i].setBackgroundResource(if (i == index) R.drawable.bg_option_selected else R.drawable.bg_option_unselected)
            indicators[i].visibility = if (i == index) View.VISIBLE else View.GONE
        }
    }
}
