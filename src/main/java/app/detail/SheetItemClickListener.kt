/*
 * A row of a picker sheet: the click closes the sheet and hands the row's index to the callback
 * (kind 0: the detail screen's season rows, DetailCallbacks kind 3).
 */
package app.detail

import android.app.Dialog
import android.view.View

class SheetItemClickListener(
    private val sheet: Dialog,
    private val onSelected: (Any?) -> Any?,
    private val index: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        sheet.dismiss()
        onSelected(index)
    }
}
