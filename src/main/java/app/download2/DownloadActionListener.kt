/*
 * Turns a click on one of the downloads screen's controls into an action on the DownloadsFragment,
 * chosen by the integer action fixed at construction. Filter actions set filterMode, update the
 * filter buttons and rebuild the list. Selection actions change the adapter's selection state,
 * then rebind the rows and update the selection bar. The remaining actions open a settings dialog,
 * an action sheet or a confirm dialog, and the user's answer comes back through
 * DownloadsFragmentCallback, DownloadItemActionHandler or IndexedCallback.
 */
package app.download2

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.artwork.ViewUtils
import app.download.IndexedCallback
import app.settings.SettingsDialogs
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.R

/**
 * Keeps no state of its own, so every click reads and writes the fragment's adapter and binding as
 * they are at that moment.
 */
class DownloadActionListener(
    private val fragment: DownloadsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // The settings dialog needs an AppCompatActivity, so when the fragment is detached
                // or hosted by another kind of activity the click does nothing.
                val activity = fragment.activity as? AppCompatActivity
                if (activity != null) {
                    SettingsDialogs.showDownloadSettings(activity, DownloadsFragmentCallback(fragment, 2))
                }
            }
            1 -> {
                // Actions 1, 2 and 3 set filterMode to 0, 1 and 2. The mode is written before the
                // buttons and the list are refreshed, so both see the new value.
                fragment.filterMode = 0
                fragment.updateFilterTabs()
                fragment.refreshList()
            }
            2 -> {
                fragment.filterMode = 1
                fragment.updateFilterTabs()
                fragment.refreshList()
            }
            3 -> {
                fragment.filterMode = 2
                fragment.updateFilterTabs()
                fragment.refreshList()
            }
            4 -> {
                // Toggle selection mode and reset the current selection
                fragment.adapter.selectionMode = !fragment.adapter.selectionMode
                fragment.adapter.selectedItems.clear()
                // Rebinds every row, not just the selected ones, so each row redraws with the new
                // mode and the emptied selection.
                fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.items.size)
                ViewUtils.setVisible(fragment.binding!!.selectionBar, fragment.adapter.selectionMode)
                val context = fragment.context
                // Without a context, the icon, description and tint are left as they were, and
                // updateSelectionState is skipped too.
                if (context != null) {
                    fragment.binding!!.selectModeButton.setImageResource(
                        if (fragment.adapter.selectionMode) 2131231231 else 2131231243
                    )
                    fragment.binding!!.selectModeButton.contentDescription =
                        fragment.getString(if (fragment.adapter.selectionMode) 2131886481 else 2131886527)
                    fragment.binding!!.selectModeButton.setColorFilter(
                        ContextCompat.getColor(context, if (fragment.adapter.selectionMode) 2131100473 else 2131100505)
                    )
                    fragment.updateSelectionState()
                }
            }
            5 -> {
                val title = fragment.getString(2131886477)
                // The chosen key string goes to DownloadItemActionHandler action 4, which handles
                // "location", "clean" and "clear". Only "clear" gets true as its third Action
                // argument.
                val location = Action("location", fragment.getString(R.string.location), false)
                val clean = Action("clean", fragment.getString(R.string.clean), false)
                fragment.showActionSheet(
                    title,
                    "",
                    listOf(location, clean, Action("clear", fragment.getString(R.string.download_action_listener_clear), true)),
                    DownloadItemActionHandler(fragment, 4)
                )
            }
            6 -> {
                // Inside MainActivity the first section opens in place, with index 0 coerced into
                // the section range. Otherwise a new MainActivity is started with flags and an
                // extra asking it to open the home section.
                val activity = fragment.activity as? MainActivity
                if (activity != null) {
                    activity.openSection(0.coerceIn(0, activity.sections.size - 1))
                } else {
                    val context = fragment.requireContext()
                    fragment.startActivity(
                        Intent(context, MainActivity::class.java).addFlags(603979776)
                            .putExtra("kc_open_section", "home")
                    )
                }
            }
            7 -> {
                // Select all visible items, or clear the selection if all are already selected
                val list = fragment.adapter.selectableItems()
                // An empty list never counts as fully selected, so the else branch runs and adds
                // nothing. Example: 3 selectable with all 3 selected clears the selection; 3
                // selectable with 2 selected selects all 3.
                if (list.isNotEmpty() && fragment.adapter.selectedItems.containsAll(list)) {
                    fragment.adapter.selectedItems.clear()
                } else {
                    fragment.adapter.selectedItems.addAll(list)
                }
                fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.items.size)
                fragment.updateSelectionState()
            }
            else -> {
                // The selection is copied to a list so that later changes to selectedItems do not
                // alter what IndexedCallback code 9 receives. The message is formatted with the
                // count, and when nothing is selected no dialog is shown.
                val list = fragment.adapter.selectedItems.toList()
                if (list.isNotEmpty()) {
                    val title = fragment.getString(2131886498)
                    val message = fragment.getString(2131886497, list.size)
                    val confirm = fragment.getString(2131886494)
                    fragment.showConfirmDialog(title, message, confirm, IndexedCallback(fragment, 9, list))
                }
            }
        }
    }
}
