/*
 * Runs per-entry actions on the history screen. Action 0 opens the entry's detail page from its
 * poster form. Any other action asks for confirmation before deleting just that entry, and
 * ChoiceDialogClickListener action 1 performs the deletion and refreshes the list.
 */
package app.library.ui

import app.jobs.ActivityLauncher
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.ui.library.HistoryActivity

class HistoryItemAction(private val activity: HistoryActivity, private val action: Int) : (Library.Item) -> Unit {
    override fun invoke(item: Library.Item) {
        val activity = activity
        when (action) {
            0 -> {
                ActivityLauncher.navigateToMediaDetail(activity, item.toPoster())
            }
            else -> {
                // Deletion happens only on the positive button; cancelling leaves history
                // unchanged.
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.delete_history_title)
                    .setMessage(R.string.delete_history_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, ChoiceDialogClickListener(item, 1, activity))
                    .show()
            }
        }
    }
}
