/*
 * Runs HistoryActivity's screen actions, with [action] choosing the behaviour. The actions are
 * refresh-and-sync, confirming deletion of the selected entries, posting a UI task, updating the
 * selection bar, showing a bottom sheet, toggling selection mode, and toggling select-all. The
 * selection actions change the adapter's selectionMode and selectedIds, rebind every row, then
 * update the selection bar. Deletion is only requested here; ChoiceDialogClickListener action 2
 * performs it after confirmation.
 */
package app.library.ui

import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import app.auth.BottomSheetShowListener
import app.download.SheetCallback
import app.library.HistorySync
import app.library.LibraryStorage
import app.panel.ActionRunnable
import com.google.android.gms.internal.ads.Am
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.library.HistoryActivity

class HistoryAction(private val activity: HistoryActivity, private val action: Int) : () -> Unit {
    override fun invoke() {
        val activity = activity
        when (action) {
            0 -> {
                // The local list is redrawn before HistorySync.sync is called.
                activity.refreshList()
                HistorySync.scheduleSync()
            }
            1 -> {
                val adapter = activity.adapter
                // The ids are snapshotted for the dialog; with nothing selected, no dialog appears
                // and nothing happens.
                val list = adapter.selectedIds.toList()
                if (list.isNotEmpty()) {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.delete_history_title)
                        .setMessage(activity.getString(R.string.delete_history_selected_message, list.size))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, ChoiceDialogClickListener(list, 2, activity))
                        .show()
                }
            }
            2 -> {
                activity.runOnUiThread(ActionRunnable(26, activity))
            }
            3 -> {
                activity.updateSelectionBar()
            }
            4 -> {
                val owner = activity.dialogOwner
                // The sheet is built only when the dialog owner reports it cannot show for this
                // activity.
                if (!owner.canShow(activity)) {
                    val dialog = BottomSheetDialog(activity)
                    val sheet = Am(activity, null)
                    // The sheet is kept on the activity so the activity can reach it after this
                    // method returns.
                    activity.extraCallback = sheet
                    val view = NestedScrollView(activity, null)
                    view.addView(sheet.J_3 as LinearLayout)
                    dialog.setContentView(view)
                    owner.attach(SheetCallback(sheet, 13, activity), dialog, activity)
                    dialog.setOnShowListener(BottomSheetShowListener(8, dialog))
                    owner.showSheet(dialog)
                }
            }
            5 -> {
                val adapter = activity.adapter
                // Each toggle also empties the selection, in both directions, so entering or
                // leaving selection mode always starts with nothing selected.
                adapter.selectionMode = !adapter.selectionMode
                adapter.selectedIds.clear()
                val current = activity.adapter
                current.notifyItemRangeChanged(0, current.items.size)
                activity.updateSelectionBar()
            }
            else -> {
                val iterable = activity.adapter.items
                val list = iterable.map { it.id }
                val adapter = activity.adapter
                // Select-all is a toggle over the shown recent list: if every recent id is
                // already selected, all are cleared, otherwise the missing ones are added. For
                // example, recent [a, b] with {a} selected becomes {a, b}, and a second press
                // clears it. An empty recent list always clears.
                if (adapter.selectedIds.containsAll(list)) {
                    val selected = activity.adapter
                    selected.selectedIds.clear()
                } else {
                    val selected = activity.adapter
                    selected.selectedIds.addAll(list)
                }
                val current = activity.adapter
                current.notifyItemRangeChanged(0, current.items.size)
                activity.updateSelectionBar()
            }
        }
    }
}
