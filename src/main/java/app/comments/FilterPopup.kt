/*
 * The plain dialog that hosts a filter panel (FilterPanel's popup) or an ad player
 * (PlayerDialog). The owner decides what closing it means: a filter panel is torn down once its
 * popup is gone, so no facet load or selection dialog lands on a closed sheet.
 */
package app.comments

import android.app.Dialog
import android.content.Context
import ui.filter.FilterPanel

class FilterPopup(val owner: Any, context: Context) : Dialog(context) {
    init {
        if (owner is FilterPanel) {
            setOnDismissListener { owner.dismiss() }
        }
    }
}
