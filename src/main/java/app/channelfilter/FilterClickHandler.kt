/*
 * Routes a click to one of the channel directory fragment's actions by mode: switching radio and
 * TV, opening filter pickers, clearing filters, or handing an AttestationResult to
 * SnackbarHelperKt. Mode 3 opens the source picker, whose choice FilterCallback mode 1 applies.
 */
package app.channelfilter

import android.view.View
import app.base.ActivityBase
import app.ui2.runAction

class DirectoryClickListener(val fragment: ChannelDirectoryFragment, val mode: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val fragment = fragment
        when (mode) {
            0 -> runAction(AttestationResult(fragment, 1))
            1 -> fragment.setRadioMode(false)
            2 -> fragment.setRadioMode(true)
            3 -> {
                (fragment.activity as? ActivityBase)?.let {
                    FilterDialogs.showFilterDialog(
                        it,
                        fragment.getString(2131886468),
                        ArrayList(fragment.buildFilterOptions()),
                        fragment.sourceKey,
                        fragment.getString(2131886474),
                        false,
                        FilterCallback(fragment, 1)
                    )
                }
            }
            4 -> fragment.showFilterPicker(false)
            5 -> fragment.showFilterPicker(true)
            6 -> {
                fragment.currentFilters().category = "all"
                fragment.currentFilters().country = "all"
                // The source is cleared only outside radio mode, and the reload comes after all
                // the resets.
                if (fragment.radioMode.not()) fragment.sourceKey = "all"
                fragment.reloadChannels(false)
            }
            else -> runAction(AttestationResult(fragment, 2))
        }
    }
}
