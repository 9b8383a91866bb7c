/*
 * Handles clicks on CarryActivity's controls, with [action] choosing the behaviour: 0 backs out of
 * selection mode or closes the screen, 1 toggles selection mode, and any other value starts a
 * removal. Removing selected entries hands a snapshot of their ids to ChoiceDialogClickListener
 * action 0. Clearing everything, when not selecting, hands off to ConfirmDialogListener action 1.
 * Both removals run only after the user confirms in a dialog.
 */
package app.library.ui

import android.view.View
import app.account.ConfirmDialogListener
import app.artwork.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.library.CarryActivity

class CarryClickListener(private val activity: CarryActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = activity
        when (action) {
            0 -> {
                // A press while selecting only leaves selection mode; the activity is finished
                // only when no selection is active.
                if (activity.selectionMode) activity.exitSelectionMode() else activity.finish()
            }
            1 -> {
                if (activity.selectionMode) {
                    activity.exitSelectionMode()
                } else {
                    // The flag is set and the id set emptied before the adapter is switched, so a
                    // new selection session always starts with nothing selected.
                    activity.selectionMode = true
                    activity.selectedIds.clear()
                    activity.adapter.changeSelectionMode(true)
                    activity.updateSelectionTitle()
                }
            }
            else -> {
                if (activity.selectionMode) {
                    val selected = activity.selectedIds
                    // An empty selection only shows a toast and opens no dialog, so the delete
                    // path never receives an empty list from here.
                    if (selected.isEmpty()) {
                        ViewUtils.showToast(activity, activity.getString(R.string.no_items_selected))
                    } else {
                        // The ids are copied into a list so the dialog keeps a fixed snapshot even
                        // if selectedIds changes before the user confirms; its size fills the
                        // title.
                        val ids = selected.toList()
                        MaterialAlertDialogBuilder(activity)
                            .setTitle(activity.getString(R.string.remove_selected_carry_message, ids.size))
                            .setMessage(R.string.remove_selected_carry)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, ChoiceDialogClickListener(ids, 0, activity))
                            .show()
                    }
                } else {
                    // Without selection mode the same control offers to clear all entries instead.
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.clear_carry)
                        .setMessage(R.string.clear_carry_confirmation)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, ConfirmDialogListener(1, activity))
                        .show()
                }
            }
        }
    }
}
